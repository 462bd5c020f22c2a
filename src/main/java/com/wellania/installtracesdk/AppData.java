/*
 * A mutable holder: setParams stores the string exactly as given, null included, and getParams
 * returns it unchanged.
 */
package com.wellania.installtracesdk;

/**
 * Parameters handed to the host app's listeners: the install or wake-up params string.
 */
public class AppData {

    private String params;

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
