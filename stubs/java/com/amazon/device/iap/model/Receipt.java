package com.amazon.device.iap.model;

import java.util.Date;

/** Stand-in for the Amazon IAP receipt of one purchase. */
public final class Receipt
{
    /**
     * The Amazon receipt also reports cancellation through isCanceled and getCancelDate; receipts
     * here have no cancel state.
     */
    private final String mReceiptId;
    private final String mSku;
    private final ProductType mProductType;
    private final Date mPurchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
        mReceiptId = receiptId;
        mSku = sku;
        mProductType = productType;
        mPurchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSku() {
        return mSku;
    }

    public ProductType getProductType() {
        return mProductType;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }
}
