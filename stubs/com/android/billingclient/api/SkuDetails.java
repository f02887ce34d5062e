/*
 * Part of the Play Billing stand-in (Google's billing service is not rebuilt here; BillingClient.java
 * tells how the stand-in store works): a catalog product as the old flow describes it; a
 * subscription is priced at its recurring price.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

public final class SkuDetails {
    private final JSONObject product;

    SkuDetails(JSONObject product) {
        this.product = product;
    }

    public String getSku() {
        return product.optString("productId");
    }

    public String getType() {
        return product.optString("type");
    }

    public String getTitle() {
        return product.optString("title");
    }

    public String getDescription() {
        return product.optString("description");
    }

    public String getPrice() {
        return product.optString("price");
    }

    public String getPriceCurrencyCode() {
        return product.optString("currency");
    }

    /**
     * No introductory-price getters exist here, unlike the library's SkuDetails, so only the plain
     * price is shown.
     */
    @Override
    public String toString() {
        return "SkuDetails: " + product;
    }
}
