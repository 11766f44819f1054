package com.amazon.device.iap.model;

/** Stand-in for the Amazon IAP user data: the user id of this install. */
public final class UserData
{
    /**
     * The Amazon class also reports the marketplace, which this one lacks.
     */
    private final String mUserId;

    public UserData(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
