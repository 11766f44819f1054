package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's legacy SKU-details query: the SKUs and their type. */
public final class SkuDetailsParams
{
    private final List<String> mSkusList;
    private final String mType;

    private SkuDetailsParams(List<String> skusList, String type) {
        mSkusList = skusList;
        mType = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return mSkusList;
    }

    String getType() {
        return mType;
    }

    public static final class Builder
    {
        private List<String> mSkusList;
        private String mType;

        private Builder() {}

        public Builder setSkusList(List<String> skusList) {
            mSkusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        /**
         * Null SKUs or a null type pass here; Play Billing's builder throws when either is unset.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkusList, mType);
        }
    }
}
