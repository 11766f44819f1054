package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

/**
 * Stand-in for the Intercom SDK (the vendor SDK can't be had here): initialize makes the client,
 * and it and each user login are recorded in standin.Calls; nothing is sent anywhere.
 */
public class Intercom
{
    private static Intercom client;

    private final String appId;

    private Intercom(String appId) {
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        standin.Calls.record("Intercom.initialize " + apiKey + " " + appId);
        client = new Intercom(appId);
    }

    /** The client made by initialize; null before it. */
    public static synchronized Intercom client() {
        return client;
    }

    public void loginIdentifiedUser(Registration registration) {
        standin.Calls.record("Intercom.loginIdentifiedUser " + appId + " " + registration.getUserId());
    }
}
