/*
 * Static wrappers over the Intercom SDK. init registers the application with the API key and app
 * id. loginUserCid registers an identified user whose user id is the given cid. Nothing is cached
 * here, so every login goes straight to Intercom.client().
 */
package com.taldevik.acecasino;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

/**
 * Initialises Intercom at application start and logs the player in to it after game login.
 */
public class IntercomPlugin {
    public static final String TAG = "Intercom";

    // No real keys are kept in this build.
    private static final String INTERCOM_API_KEY = "intercom-api-key";
    private static final String INTERCOM_APP_ID = "intercom-app-id";

    public static void init(CasinoApplication application) {
        Intercom.initialize(application, INTERCOM_API_KEY, INTERCOM_APP_ID);
    }

    /**
     * Logs the player in to Intercom by character id. init must have run first (it runs in
     * CasinoApplication.onCreate).
     */
    public static void loginUserCid(String cid) {
        Intercom.client().loginIdentifiedUser(Registration.create().withUserId(cid));
    }
}
