package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp (the vendor SDK can't be had here): the default app, made
 * by the first initializeApp and holding the application context that the other Firebase
 * stand-ins keep their per-install values in.
 */
public class FirebaseApp
{
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Makes the default app on the first call; later calls with the same application return the
     * same app (a process has one application, so another one means a new process).
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        standin.Calls.record("FirebaseApp.initializeApp");
        if (defaultApp == null || defaultApp.applicationContext != context.getApplicationContext()) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }

    /** Throws IllegalStateException until initializeApp has made the default app. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
