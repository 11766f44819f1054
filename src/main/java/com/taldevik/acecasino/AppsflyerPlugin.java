/*
 * Makes a random UUID on first run and keeps it in a private preferences file, so every later
 * launch reports the same id. init sets that id as the AppsFlyer customer user id and starts the
 * SDK. The other static methods pass the push token and stop requests straight to the AppsFlyerLib
 * singleton. The constructor only hands Main to NativePlugin.
 */
package com.taldevik.acecasino;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.telvator.cobra.NativePlugin;

import java.util.UUID;

/**
 * Starts AppsFlyer attribution with an app user id made once per install and kept in private
 * preferences, and hands AppsFlyer the push token and the tracking switch.
 */
public class AppsflyerPlugin extends NativePlugin {
    public static final String TAG = "Appsflyer";

    // No real dev key is kept in this build.
    private static final String APPSFLYER_DEV_KEY = "appsflyer-dev-key";

    private static final String APPSFLYER_PREFS_FILENAME = "appsflyer.prefs";
    private static final String APPSFLYER_PREFS_APPUSERID = "APPSFLYER_PREFS_APPUSERID";

    /**
     * Set by init, from Application.onCreate, and null before it runs.
     */
    private static String appUserId = null;

    AppsflyerPlugin(Main main_) {
        super(main_);
    }

    public static void init(CasinoApplication application) {
        SharedPreferences prefs = application.getSharedPreferences(APPSFLYER_PREFS_FILENAME, Context.MODE_PRIVATE);
        // A null read means no id was ever saved. apply writes the new id asynchronously, but
        // appUserId is taken from the local value, so it can be used at once.
        String userId = prefs.getString(APPSFLYER_PREFS_APPUSERID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(APPSFLYER_PREFS_APPUSERID, userId).apply();
        }
        appUserId = userId;

        // The customer user id is set before start so the first launch is attributed to it.
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        appsFlyer.setCustomerUserId(appUserId);
        appsFlyer.start(application, APPSFLYER_DEV_KEY);
    }

    /**
     * The app user id given to AppsFlyer, sent with login so the server can match attribution.
     */
    public static String getAppUserId() {
        return appUserId;
    }

    /**
     * Hands a new push token to AppsFlyer for uninstall measurement.
     */
    public static void onNewToken(String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(CasinoApplication.getApplication(), token);
    }

    public static void stopTracking(boolean doStop, AppCompatActivity activity) {
        // Passes the flag through unchanged; this class keeps no record of whether tracking is
        // stopped.
        AppsFlyerLib.getInstance().stop(doStop, activity);
    }
}
