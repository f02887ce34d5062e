/*
 * Flattens billing product metadata from either ProductDetails or SkuDetails into one set of
 * public fields and keeps the source object in original. ProductDetails yields a result only for
 * in-app or subscription types with a usable price, while SkuDetails is copied field for field.
 */
package com.welnerio.mobile.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class AbstractSku {

    public String productId;
    public String title;
    public String type;
    public String description;
    public String price;
    public String priceCurrencyCode;
    /**
     * Holds the ProductDetails or SkuDetails the fields were read from.
     */
    public Object original;


    public static AbstractSku fromProductDetails(ProductDetails productDetails) {
        AbstractSku result = new AbstractSku();
        result.productId = productDetails.getProductId();
        result.title = productDetails.getTitle();
        result.type = productDetails.getProductType();
        result.description = productDetails.getDescription();
        result.original = productDetails;
        // A one-time product takes its price and currency from its single purchase offer.
        if (result.type.equals(BillingClient.ProductType.INAPP)) {
            ProductDetails.OneTimePurchaseOfferDetails details = productDetails.getOneTimePurchaseOfferDetails();
            result.price = details.getFormattedPrice();
            result.priceCurrencyCode = details.getPriceCurrencyCode();
        }
        else if (result.type.equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> details = productDetails.getSubscriptionOfferDetails();
            if (details != null && details.size() > 0) {
                // Uses the first offer's last pricing phase, the recurring one, so an earlier
                // free or introductory phase does not set the price.
                List<ProductDetails.PricingPhase> pricingPhases = details.get(0).getPricingPhases().getPricingPhaseList();
                // With phases [trial, monthly], index size - 1 = 1 picks monthly. A subscription
                // with no offers or no phases yields null rather than a result without a price.
                if (pricingPhases.size() > 0) {
                    ProductDetails.PricingPhase recurring = pricingPhases.get(pricingPhases.size() - 1);
                    result.price = recurring.getFormattedPrice();
                    result.priceCurrencyCode = recurring.getPriceCurrencyCode();
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        else {
            // Any other product type also returns null, so callers must handle null from this
            // factory.
            return null;
        }
        return result;
    }

    public static AbstractSku fromSkuDetails(SkuDetails skuDetails) {
        AbstractSku result = new AbstractSku();
        result.productId = skuDetails.getSku();
        result.title = skuDetails.getTitle();
        result.type = skuDetails.getType();
        result.description = skuDetails.getDescription();
        // SkuDetails.getPrice already returns the formatted display string, which matches the
        // formatted price used for ProductDetails.
        result.price = skuDetails.getPrice();
        result.priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        result.original = skuDetails;
        return result;
    }
}
