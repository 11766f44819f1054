package com.newrelic.agent.android;

import android.content.Context;

/**
 * Stand-in for the New Relic agent (the vendor SDK can't be had here): start, breadcrumbs and
 * the user id are recorded in standin.Calls; nothing is sent anywhere.
 */
public class NewRelic
{
    private final String applicationToken;

    private NewRelic(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic(applicationToken);
    }

    public void start(Context context) {
        standin.Calls.record("NewRelic.start " + applicationToken + " " + context.getPackageName());
    }

    public static void recordBreadcrumb(String name) {
        standin.Calls.record("NewRelic.recordBreadcrumb " + name);
    }

    public static void setUserId(String userId) {
        standin.Calls.record("NewRelic.setUserId " + userId);
    }
}
