package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's legacy SKU details, made from the SKU asked for with the same
 * title and price rule as ProductDetails.
 */
public final class SkuDetails
{
    private final String mSku;
    private final long mPriceAmountMicros;

    /**
     * Built from the SKU alone, not from Play's JSON as the public class is.
     */
    SkuDetails(String sku) {
        mSku = sku;
        mPriceAmountMicros = ProductDetails.priceMicrosFor(sku);
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mSku;
    }

    public String getDescription() {
        return "In-app product " + mSku;
    }

    public String getPriceCurrencyCode() {
        return "USD";
    }

    public String getPrice() {
        return ProductDetails.formatUsd(mPriceAmountMicros);
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}
