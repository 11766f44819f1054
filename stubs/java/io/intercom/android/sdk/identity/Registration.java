package io.intercom.android.sdk.identity;

/** Stand-in for Intercom's Registration (the vendor SDK can't be had here): the user id to log in with. */
public class Registration
{
    private String userId;

    private Registration() {}

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
