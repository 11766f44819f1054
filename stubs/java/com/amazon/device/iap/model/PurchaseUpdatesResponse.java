package com.amazon.device.iap.model;

import java.util.List;

/** Stand-in for the Amazon IAP purchase-updates response: the user and the receipts not yet fulfilled. */
public final class PurchaseUpdatesResponse
{
    /**
     * The Amazon response also has getRequestStatus and hasMore for paging; this one has neither
     * and always carries every receipt at once.
     */
    private final RequestId mRequestId;
    private final UserData mUserData;
    private final List<Receipt> mReceipts;

    public PurchaseUpdatesResponse(RequestId requestId, UserData userData, List<Receipt> receipts) {
        mRequestId = requestId;
        mUserData = userData;
        mReceipts = receipts;
    }

    public RequestId getRequestId() {
        return mRequestId;
    }

    public UserData getUserData() {
        return mUserData;
    }

    public List<Receipt> getReceipts() {
        return mReceipts;
    }
}
