package com.facebook.appevents;

import android.app.Application;

/** Stand-in for the Facebook SDK's AppEventsLogger (the vendor SDK can't be had here): records activations. */
public class AppEventsLogger
{
    public static void activateApp(Application application) {
        standin.Calls.record("AppEventsLogger.activateApp");
    }
}
