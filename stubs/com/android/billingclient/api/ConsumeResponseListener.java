/*
 * Part of the Play Billing stand-in (Google's billing service is not rebuilt here; BillingClient.java
 * tells how the stand-in store works): a listener that the store answers on the main looper.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
