package com.android.billingclient.api;

/** Stand-in for Google Play Billing's owned-purchases query: the product type asked for. */
public final class QueryPurchasesParams
{
    private final String mProductType;

    private QueryPurchasesParams(String productType) {
        mProductType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return mProductType;
    }

    public static final class Builder
    {
        private String mProductType;

        private Builder() {}

        public Builder setProductType(String productType) {
            mProductType = productType;
            return this;
        }

        /**
         * A null type passes here; Play Billing's builder throws when none is set.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(mProductType);
        }
    }
}
