package com.android.billingclient.api;

/** Stand-in for Google Play Billing's owned-purchases listener: answered on the main thread. */
public interface PurchasesResponseListener
{
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
