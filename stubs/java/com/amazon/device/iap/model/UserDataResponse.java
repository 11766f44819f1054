package com.amazon.device.iap.model;

/** Stand-in for the Amazon IAP user-data response: only a listener parameter type here (no user-data request is made). */
public final class UserDataResponse
{
    /**
     * The Amazon class has request id, status and user-data getters; this one has none.
     */
    private UserDataResponse() {}
}
