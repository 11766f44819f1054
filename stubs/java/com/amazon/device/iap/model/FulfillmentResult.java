package com.amazon.device.iap.model;

/** Stand-in for the Amazon IAP fulfillment result. */
public enum FulfillmentResult
{
    /**
     * The Amazon enum also has UNAVAILABLE, which this one lacks.
     */
    FULFILLED
}
