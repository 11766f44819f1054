package com.amazon.device.iap.model;

import java.util.UUID;

/** Stand-in for the Amazon IAP request id: a fresh id per request; its text is the id. */
public final class RequestId
{
    private final String mId = UUID.randomUUID().toString();

    public RequestId() {}

    @Override
    public String toString() {
        return mId;
    }
}
