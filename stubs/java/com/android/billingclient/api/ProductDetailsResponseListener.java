package com.android.billingclient.api;

/** Stand-in for Google Play Billing's product-details listener: answered on the main thread. */
public interface ProductDetailsResponseListener
{
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
