package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's flow parameters: the one product to buy, by details or SKU details. */
public final class BillingFlowParams
{
    private final List<ProductDetailsParams> mProductDetailsParamsList;
    private final SkuDetails mSkuDetails;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList, SkuDetails skuDetails) {
        mProductDetailsParamsList = productDetailsParamsList;
        mSkuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductId() {
        if (mSkuDetails != null) {
            return mSkuDetails.getSku();
        }
        return mProductDetailsParamsList.get(0).mProductDetails.getProductId();
    }

    public static final class Builder
    {
        private List<ProductDetailsParams> mProductDetailsParamsList;
        private SkuDetails mSkuDetails;

        private Builder() {}

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            mProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        /**
         * Builds even with neither a product list nor SKU details set, and getProductId then
         * fails; Play Billing's builder throws at build when no product details are given.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(mProductDetailsParamsList, mSkuDetails);
        }
    }

    public static final class ProductDetailsParams
    {
        private final ProductDetails mProductDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            mProductDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder
        {
            private ProductDetails mProductDetails;

            private Builder() {}

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails);
            }
        }
    }
}
