/*
 * Part of the Play Billing stand-in (Google's billing service is not rebuilt here; BillingClient.java
 * tells how the stand-in store works): a catalog product as the new flow describes it. An
 * in-app product has a one-time offer; a subscription has one offer whose pricing phases are its
 * introductory price, when the catalog gives one, then its recurring price.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final JSONObject product;

    ProductDetails(JSONObject product) {
        this.product = product;
    }

    public String getProductId() {
        return product.optString("productId");
    }

    public String getProductType() {
        return product.optString("type");
    }

    public String getTitle() {
        return product.optString("title");
    }

    public String getDescription() {
        return product.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        if (!BillingClient.ProductType.INAPP.equals(getProductType())) {
            return null;
        }
        // Only a formatted price and currency come back; the library's offer also gives the price
        // in micros.
        return new OneTimePurchaseOfferDetails(product.optString("price"), product.optString("currency"));
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(getProductType())) {
            return null;
        }
        List<PricingPhase> phases = new ArrayList<>();
        if (product.has("introPrice")) {
            phases.add(new PricingPhase(product.optString("introPrice"), product.optString("currency")));
        }
        phases.add(new PricingPhase(product.optString("price"), product.optString("currency")));
        return Collections.singletonList(new SubscriptionOfferDetails(offerToken(), new PricingPhases(phases)));
    }

    /** The token of the one subscription offer, which a billing flow for it must carry. */
    String offerToken() {
        // Here the token is always the product id plus ":offer", while the library hands back
        // whatever token the store sends.
        return getProductId() + ":offer";
    }

    @Override
    public String toString() {
        return "ProductDetails: " + product;
    }

    /** A price as the store formats it, with its currency. */
    static class Price {
        private final String formattedPrice;
        private final String priceCurrencyCode;

        Price(String formattedPrice, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode) {
            super(formattedPrice, priceCurrencyCode);
        }
    }

    /**
     * Only a formatted price and currency are carried, while the library's phase also gives
     * micros, billing period, cycle count and recurrence mode.
     */
    public static final class PricingPhase extends Price {
        PricingPhase(String formattedPrice, String priceCurrencyCode) {
            super(formattedPrice, priceCurrencyCode);
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }
}
