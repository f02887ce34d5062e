/*
 * Part of the Play Billing stand-in (Google's billing service is not rebuilt here; BillingClient.java
 * tells how the stand-in store works): the answer to a call, a response code and a debug message.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
