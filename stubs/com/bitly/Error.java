/*
 * Stand-in for an error of Bitly's SDK (see Bitly.java).
 */
package com.bitly;

public final class Error {
    private final String errorMessage;

    Error(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
