/*
 * Immutable holder for two values of independent types, compared and hashed by both fields, with
 * nulls allowed.
 */
package com.wellania.installtracesdk.apk;

public final class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Nulls hash as 0; e.g. a first hash of 2 and a second hash of 3 give 31 * (31 + 2) + 3 =
        // 1026.
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a Pair never equals an object of another type even
        // when the contents match.
        if (getClass() != obj.getClass())
            return false;
        final Pair<?, ?> other = (Pair<?, ?>) obj;
        if (first == null) {
            if (other.first != null)
                return false;
        } else if (!first.equals(other.first))
            return false;
        if (second == null) {
            if (other.second != null)
                return false;
        } else if (!second.equals(other.second))
            return false;
        return true;
    }
}
