/*
 * Stand-in for the answer of Bitly's SDK (see Bitly.java): the link it handled.
 */
package com.bitly;

public final class Response {
    private final String url;

    Response(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
