package com.bugsnag.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Bugsnag client (the vendor SDK can't be had here): start, the user,
 * breadcrumbs and notified errors (with their stack frames) are recorded in standin.Calls;
 * nothing is sent anywhere.
 */
public class Bugsnag
{
    public static void start(Context context, Configuration config) {
        standin.Calls.record("Bugsnag.start " + config.persistenceDirectory + " " + config.plugins);
    }

    public static void setUser(String id, String email, String name) {
        standin.Calls.record("Bugsnag.setUser " + id + " " + email + " " + name);
    }

    public static void leaveBreadcrumb(String message, Map<String, Object> metadata, BreadcrumbType type) {
        standin.Calls.record("Bugsnag.leaveBreadcrumb " + message + " " + new TreeMap<>(metadata) + " " + type);
    }

    public static void notify(Throwable exception) {
        standin.Calls.record("Bugsnag.notify " + exception + " " + Arrays.toString(exception.getStackTrace()));
    }
}
