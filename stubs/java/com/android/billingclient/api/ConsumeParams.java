package com.android.billingclient.api;

/** Stand-in for Google Play Billing's consume parameters: the purchase token to consume. */
public final class ConsumeParams
{
    private final String mPurchaseToken;

    private ConsumeParams(String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static final class Builder
    {
        private String mPurchaseToken;

        private Builder() {}

        public Builder setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        /**
         * A null purchase token passes here; Play Billing's builder throws when the token is
         * unset.
         */
        public ConsumeParams build() {
            return new ConsumeParams(mPurchaseToken);
        }
    }
}
