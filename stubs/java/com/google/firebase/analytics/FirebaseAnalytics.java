package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for Firebase Analytics (the vendor SDK can't be had here): events, user properties
 * and the collection switch are recorded in standin.Calls; the app instance id is made once per
 * install and kept in the app's preferences.
 */
public class FirebaseAnalytics
{
    private static final String PREFS_FILE = "standin.firebase.analytics";
    private static final String PREFS_APP_INSTANCE_ID = "appInstanceId";

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /** Needs the default FirebaseApp: throws IllegalStateException before initializeApp. */
    public static FirebaseAnalytics getInstance(Context context) {
        FirebaseApp.getInstance();
        return new FirebaseAnalytics(context.getApplicationContext());
    }

    /**
     * Only records the event, with its params sorted by key. Nothing is sent and no names are
     * checked.
     */
    public void logEvent(String name, Bundle params) {
        Map<String, Object> sorted = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                sorted.put(key, params.get(key));
            }
        }
        standin.Calls.record("FirebaseAnalytics.logEvent " + name + " " + sorted);
    }

    public void setUserProperty(String name, String value) {
        standin.Calls.record("FirebaseAnalytics.setUserProperty " + name + " " + value);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        standin.Calls.record("FirebaseAnalytics.setAnalyticsCollectionEnabled " + enabled);
    }

    /** The id of this install: 32 hex digits, made on the first request and kept from then on. */
    public Task<String> getAppInstanceId() {
        standin.Calls.record("FirebaseAnalytics.getAppInstanceId");
        return Tasks.forResult(standin.Install.id(context, PREFS_FILE, PREFS_APP_INSTANCE_ID, () -> UUID.randomUUID().toString().replace("-", "")));
    }
}
