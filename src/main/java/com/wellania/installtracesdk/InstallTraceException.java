/*
 * Checked exception for SDK errors, carrying a message and an optional cause.
 */
package com.wellania.installtracesdk;

public class InstallTraceException
        extends Exception {

    public InstallTraceException(String message) {
        super(message);
    }

    public InstallTraceException(String message, Throwable cause) {
        super(message, cause);
    }
}
