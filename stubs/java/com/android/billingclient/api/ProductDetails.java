package com.android.billingclient.api;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Google Play Billing's product details, made from the product id asked for: the
 * title is the id, and the price follows one rule (priceMicrosFor) in US dollars.
 */
public final class ProductDetails
{
    private static final Pattern LAST_DIGITS = Pattern.compile("(\\d{1,9})\\D*$");

    private final String mProductId;
    private final OneTimePurchaseOfferDetails mOffer;

    ProductDetails(String productId) {
        mProductId = productId;
        mOffer = new OneTimePurchaseOfferDetails(priceMicrosFor(productId));
    }

    /**
     * The price rule of the stand-in: the id's last run of digits (at most its last 9) is the
     * price in cents, so "chips_499" costs 4.99; an id without digits costs 0.
     */
    static long priceMicrosFor(String productId) {
        Matcher m = LAST_DIGITS.matcher(productId);
        long cents = m.find() ? Long.parseLong(m.group(1)) : 0;
        return cents * 10000;
    }

    static String formatUsd(long priceMicros) {
        long cents = priceMicros / 10000;
        return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTitle() {
        return mProductId;
    }

    public String getDescription() {
        return "In-app product " + mProductId;
    }

    /**
     * Never null here, even for a subscription id; in Play Billing this is null for subscription
     * products.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOffer;
    }

    public static final class OneTimePurchaseOfferDetails
    {
        private final long mPriceAmountMicros;

        private OneTimePurchaseOfferDetails(long priceAmountMicros) {
            mPriceAmountMicros = priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return "USD";
        }

        public String getFormattedPrice() {
            return formatUsd(mPriceAmountMicros);
        }

        public long getPriceAmountMicros() {
            return mPriceAmountMicros;
        }
    }
}
