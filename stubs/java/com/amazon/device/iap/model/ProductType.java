package com.amazon.device.iap.model;

/** Stand-in for the Amazon IAP product type (the stand-in sells consumables only). */
public enum ProductType
{
    /**
     * The Amazon enum also has ENTITLED and SUBSCRIPTION.
     */
    CONSUMABLE
}
