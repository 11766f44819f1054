/*
 * Static wrappers over the New Relic agent. init starts the agent with the application object from
 * CasinoApplication, and the other two methods forward a breadcrumb message or a user id
 * unchanged.
 */
package com.taldevik.acecasino;

import com.newrelic.agent.android.NewRelic;

/**
 * Starts the New Relic agent and forwards breadcrumbs and the logged-in user id to it.
 */
public class NewRelicPlugin {
    public static final String TAG = "NewRelic";

    // No real application token is kept in this build.
    private static final String NEW_RELIC_APPLICATION_TOKEN = "newrelic-application-token";

    /**
     * Runs from PluginUtil.init, before Main's super.onCreate, so the agent is started with the
     * application context.
     */
    public static void init() {
        // CasinoApplication.getApplication must already return the application at this point,
        // because init takes no context parameter.
        NewRelic.withApplicationToken(NEW_RELIC_APPLICATION_TOKEN).start(CasinoApplication.getApplication());
    }

    public static void recordBreadcrumb(String message) {
        NewRelic.recordBreadcrumb(message);
    }

    public static void setUserId(String userId) {
        NewRelic.setUserId(userId);
    }
}
