package com.amazon.device.iap.model;

/** Stand-in for the Amazon IAP product-data response: only a listener parameter type here (no product-data request is made). */
public final class ProductDataResponse
{
    /**
     * The Amazon class has request id, status and product-data getters; this one has none.
     */
    private ProductDataResponse() {}
}
