package com.google.android.gms.games;

/** Stand-in for Play Games' AuthenticationResult (the vendor SDK can't be had here). */
public final class AuthenticationResult
{
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
