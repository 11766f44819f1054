/*
 * Wraps Firebase Analytics for the Cobra plugin layer. onCreate initializes Firebase and keeps an
 * analytics instance, which executeFunction uses to log events and set user properties. onLogin
 * applies the GDPR withdrawal flag through stopTracking. requestAppInstanceId returns the app
 * instance id and caches it in private shared preferences.
 */
package com.taldevik.acecasino;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FirebasePlugin extends NativePlugin {
  public final static String TAG = "Firebase";

  /**
   * Preferences file and key that hold the cached app instance id.
   */
  private static final String FIREBASE_PREFS_FILENAME = "com.franchise.firebase.prefs";
  private static final String FIREBASE_PREFS_APPINSTANCEID = "FIREBASE_PREFS_APPINSTANCEID";

  /**
   * Set in onCreate; executeFunction uses it without a null check, so onCreate must run first.
   */
  private FirebaseAnalytics mFirebaseAnalytics = null;

  FirebasePlugin(Main activity) {
    super(activity);
  }

  @Override
  public void onCreate() {
    FirebaseApp.initializeApp(activity);
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(Cocos2dxHelper.getAppContext());
  }

  @Override
  public void onLogin(JSONObject data) {
    try {
      // A gdprWithdrawn of true disables collection. An IllegalStateException here is reported to
      // Crashlytics instead of escaping onLogin.
      stopTracking(data.optBoolean("gdprWithdrawn"));
    }
    catch (IllegalStateException x){
      CrashlyticsPlugin.recordException(x);
    }
  }

  /**
   * Execute a custom command.
   *
   * @param action Action to perform.
   * @param data JSON Data string.
   */
  @Override
  public String executeFunction(String action, Object data) throws JSONException {
    // Every action parses data as a JSON object first, so non-object data throws JSONException
    // even for getConfig.
    JSONObject params = new JSONObject(data.toString());

    switch (action) {
      case "logEvent":
        Bundle bundle = new Bundle();
        // Every key, including "name", is copied into the event bundle with its value as a string.
        for (Iterator<String> iter = params.keys(); iter.hasNext();) {
          String pKey = iter.next();
          bundle.putString(pKey, params.getString(pKey));
        }
        mFirebaseAnalytics.logEvent(params.optString("name"), bundle);
        break;
      case "setUserProperty":
        mFirebaseAnalytics.setUserProperty(params.getString("name"), params.getString("property"));
        break;
      case "getConfig":
        // Always an empty config
        return "{}";
      default:
        Timber.e("FirebasePlugin trying to execute unknown command: " + action);
    }

    return null;
  }

  public static void stopTracking(boolean doStop) {
    // Collection is enabled exactly when doStop is false.
    FirebaseAnalytics.getInstance(Cocos2dxHelper.getAppContext()).setAnalyticsCollectionEnabled(!doStop);
  }

  public static String requestAppInstanceId(Context context) {
    SharedPreferences savedAppInstanceIdSP = context.getSharedPreferences(FIREBASE_PREFS_FILENAME, Context.MODE_PRIVATE);
    String cachedAppInstanceId = savedAppInstanceIdSP.getString(FIREBASE_PREFS_APPINSTANCEID, null);

    // A cached value longer than one character is returned without querying Firebase.
    if ((cachedAppInstanceId != null) && (cachedAppInstanceId.length() > 1)) {
      return cachedAppInstanceId;
    }

    String appInstanceId = null;
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    Task<String> taskInstanceId = analytics.getAppInstanceId();

    try {
      // Blocks the calling thread until the id task finishes. On failure the error is recorded,
      // nothing is cached and null is returned.
      appInstanceId = Tasks.await(taskInstanceId);
      savedAppInstanceIdSP.edit().putString(FIREBASE_PREFS_APPINSTANCEID, appInstanceId).apply();
    } catch (ExecutionException | InterruptedException e) {
      PluginUtil.recordException(e);
    }
    return appInstanceId;
  }
}
