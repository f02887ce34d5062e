/*
 * Part of the Play Billing stand-in (Google's billing service is not rebuilt here; BillingClient.java
 * tells how the stand-in store works): the product that a billing flow sells, as SkuDetails in the old flow or ProductDetails
 * (with an offer token for a subscription) in the new one.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final SkuDetails skuDetails;
    final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(SkuDetails skuDetails, List<ProductDetailsParams> productDetailsParamsList) {
        this.skuDetails = skuDetails;
        this.productDetailsParamsList = productDetailsParamsList;
    }

    /** The id of the product that the flow sells. */
    String productId() {
        return skuDetails != null ? skuDetails.getSku() : productDetailsParamsList.get(0).productDetails.getProductId();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;
        private List<ProductDetailsParams> productDetailsParamsList;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * The product is never checked here, so building with neither SkuDetails nor a product
         * list succeeds and productId() later fails; the library's build() throws when no product
         * details are given.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, productDetailsParamsList);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /**
             * Missing product details pass unchecked here, while the library's build() throws.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
