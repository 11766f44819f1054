/*
 * Keeps the token but has no getter, unlike the SDK's LoginResult, which offers getAccessToken.
 */
package com.facebook.login;

import com.facebook.AccessToken;

/** Stand-in for the Facebook SDK's LoginResult (the vendor SDK can't be had here): the new token. */
public final class LoginResult
{
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
