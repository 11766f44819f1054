package com.android.billingclient.api;

/** Stand-in for Google Play Billing's legacy SKU-details listener: answered on the main thread. */
public interface SkuDetailsResponseListener
{
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
