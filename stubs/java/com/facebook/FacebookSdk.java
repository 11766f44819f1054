package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK's FacebookSdk (the vendor SDK can't be had here): each setting the
 * program makes is recorded in standin.Calls; the application id is kept for the tokens a login
 * makes.
 */
public final class FacebookSdk
{
    private static volatile String applicationId;

    private FacebookSdk() {}

    public interface InitializeCallback
    {
        void onInitialized();
    }

    public static void setApplicationId(String id) {
        standin.Calls.record("FacebookSdk.setApplicationId " + id);
        applicationId = id;
    }

    /**
     * Null until setApplicationId; the Facebook SDK otherwise reads the id from the app manifest
     * when it initializes.
     */
    public static String getApplicationId() {
        return applicationId;
    }

    /**
     * Only recorded; the SDK keeps this flag and limits its event data by it.
     */
    public static void setLimitEventAndDataUsage(Context context, boolean limitEventUsage) {
        standin.Calls.record("FacebookSdk.setLimitEventAndDataUsage " + limitEventUsage);
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        standin.Calls.record("FacebookSdk.addLoggingBehavior " + behavior);
    }

    public static void sdkInitialize(Context context) {
        standin.Calls.record("FacebookSdk.sdkInitialize");
    }

    /** The callback is answered on the main thread once initialization is done. */
    public static void sdkInitialize(Context context, final InitializeCallback callback) {
        standin.Calls.record("FacebookSdk.sdkInitialize");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitialized();
            }
        });
    }
}
