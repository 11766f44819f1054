package com.appsflyer;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the AppsFlyer SDK (the vendor SDK can't be had here): the AppsFlyer uid of this
 * install is made on the first request and kept in the app's preferences; start, the customer
 * user id, the uninstall token and stop are recorded in standin.Calls.
 */
public class AppsFlyerLib
{
    private static final String PREFS_FILE = "standin.appsflyer";
    private static final String PREFS_UID = "appsFlyerUid";

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerLib() {}

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public String getAppsFlyerUID(Context context) {
        String uid = uid(context);
        standin.Calls.record("AppsFlyerLib.getAppsFlyerUID " + uid);
        return uid;
    }

    public void setCustomerUserId(String customerUserId) {
        standin.Calls.record("AppsFlyerLib.setCustomerUserId " + customerUserId);
    }

    /**
     * Sends nothing: the dev key and uid are only recorded, while the SDK reports a launch.
     */
    public void start(Context context, String devKey) {
        standin.Calls.record("AppsFlyerLib.start " + devKey + " " + uid(context));
    }

    public void updateServerUninstallToken(Context context, String token) {
        standin.Calls.record("AppsFlyerLib.updateServerUninstallToken " + token);
    }

    /**
     * Only recorded; in the SDK stop(true) halts all tracking.
     */
    public void stop(boolean shouldStop, Context context) {
        standin.Calls.record("AppsFlyerLib.stop " + shouldStop);
    }

    private String uid(Context context) {
        return standin.Install.id(context, PREFS_FILE, PREFS_UID, () -> UUID.randomUUID().toString());
    }
}
