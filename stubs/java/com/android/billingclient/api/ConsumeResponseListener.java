package com.android.billingclient.api;

/** Stand-in for Google Play Billing's consume listener: answered on the main thread with the token. */
public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
