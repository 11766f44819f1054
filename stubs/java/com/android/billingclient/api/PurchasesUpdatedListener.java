package com.android.billingclient.api;

/** Stand-in for Google Play Billing's purchase-result listener: answered on the main thread after a billing flow. */
public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
