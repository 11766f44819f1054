/*
 * Every call is only recorded in this stub. The library keeps keys and logs and sends them with
 * crash reports.
 */
package com.google.firebase.crashlytics;

import com.google.firebase.FirebaseApp;

/**
 * Stand-in for Firebase Crashlytics (the vendor SDK can't be had here): user id, custom keys,
 * logs, recorded exceptions and the collection switch go to standin.Calls.
 */
public class FirebaseCrashlytics
{
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {}

    /** Needs the default FirebaseApp: throws IllegalStateException before initializeApp. */
    public static synchronized FirebaseCrashlytics getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setUserId(String identifier) {
        standin.Calls.record("FirebaseCrashlytics.setUserId " + identifier);
    }

    public void setCustomKey(String key, String value) {
        standin.Calls.record("FirebaseCrashlytics.setCustomKey " + key + " " + value);
    }

    public void log(String message) {
        standin.Calls.record("FirebaseCrashlytics.log " + message);
    }

    public void recordException(Throwable throwable) {
        standin.Calls.record("FirebaseCrashlytics.recordException " + throwable);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        standin.Calls.record("FirebaseCrashlytics.setCrashlyticsCollectionEnabled " + enabled);
    }
}
