package com.newrelic.agent.android.instrumentation;

import android.util.Log;

/**
 * Stand-in for New Relic's Log wrapper (the vendor SDK can't be had here): records the line and
 * hands it on to android.util.Log.
 */
public class LogInstrumentation
{
    public static int e(String tag, String msg) {
        standin.Calls.record("LogInstrumentation.e " + tag + " " + msg);
        return Log.e(tag, msg);
    }
}
