package com.android.billingclient.api;

/** Stand-in for Google Play Billing's setup listener: answered on the main thread. */
public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
