package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's product-details query: the products asked for. */
public final class QueryProductDetailsParams
{
    private final List<Product> mProductList;

    private QueryProductDetailsParams(List<Product> productList) {
        mProductList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<Product> getProductList() {
        return mProductList;
    }

    public static final class Builder
    {
        private List<Product> mProductList;

        private Builder() {}

        public Builder setProductList(List<Product> productList) {
            mProductList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(mProductList);
        }
    }

    public static final class Product
    {
        private final String mProductId;
        private final String mProductType;

        private Product(String productId, String productType) {
            mProductId = productId;
            mProductType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        String getProductId() {
            return mProductId;
        }

        String getProductType() {
            return mProductType;
        }

        public static final class Builder
        {
            private String mProductId;
            private String mProductType;

            private Builder() {}

            public Builder setProductId(String productId) {
                mProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                mProductType = productType;
                return this;
            }

            /**
             * A missing id or type passes here; Play Billing's builder throws for either.
             */
            public Product build() {
                return new Product(mProductId, mProductType);
            }
        }
    }
}
