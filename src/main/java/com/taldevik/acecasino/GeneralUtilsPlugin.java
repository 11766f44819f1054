/*
 * Handles general app commands from the Cobra layer that drive Main: tracking consent, back and
 * exit, the loading screen, the no-internet dialog and nested native dispatch. execute routes each
 * action and then reports success. dispatchNative handles nested actions and recurses for
 * multipleAction, and handleSubmit fetches a URL on a worker thread and dispatches the alerts in
 * its response. stopTracking keeps every analytics and mediation SDK in step on one consent flag.
 */
package com.taldevik.acecasino;

import androidx.appcompat.app.AppCompatActivity;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.facebook.FacebookSdk;
import com.ironsource.mediationsdk.IronSource;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GeneralUtilsPlugin extends NativePlugin {
  final static String TAG = "General";

  GeneralUtilsPlugin(Main activity) {
    super(activity);
  }

  /**
   * General utility functions related to the app, which didn't fit anywhere else
   */
  @Override
  public void execute(String action, Object data, final CallbackContext callbackContext) throws JSONException {
    // Success is sent after the switch for every action, unknown ones included; only an exception
    // thrown inside a case skips it.
    switch (action) {
      case "stopTracking":
        stopTracking(true, activity);
        break;
      case "startTracking":
        stopTracking(false, activity);
        break;
      case "onBack":
        // Back press and finishAffinity run on the UI thread, so they are posted there and the
        // success reply does not wait for them.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.onBackPressed();
          }
        });
        break;
      case "exitApp":
      case "dispatchNative":
        // Both exitApp and dispatchNative read an array of objects, each with "action" and "data"
        // fields, for example [{"action":"openURL","data":"..."}], and dispatch them in order.
        JSONArray arr = new JSONArray(data.toString());
        
        for (int i = 0; i < arr.length(); i++) {
          JSONObject pair = arr.getJSONObject(i);
          dispatchNative(pair.getString("action"), pair.getString("data"));
        }
        break;
      case "exitApplication":
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.finishAffinity();
          }
        });
        break;
      // data must arrive as an Integer; any other type throws ClassCastException.
      case "updateProgress":
        ((Main) activity).updateLoadingProgress((Integer) data);
        break;
      case "hideLoading":
        ((Main) activity).hideLoadingScreen();
        break;
      case "showLoading":
        ((Main) activity).showLoadingScreen();
        break;
      case "showNoInternet":
        JSONObject arg = new JSONObject(data.toString());
        String message = arg.optString("message");
        // A missing action gives null, and a missing or non-object data gives null; both are
        // passed to Main as they are.
        String gotoAction = arg.optString("action", null);
        JSONObject gotoData = arg.optJSONObject("data");
        ((Main) activity).showNoInternetDialog(message, gotoAction, gotoData);
        break;
      default:
        Timber.w("Invalid command: " + action);
        break;
    }

    callbackContext.success();
  }

  /**
   * General utility functions related to the app, which didn't fit anywhere else
   */
  @Override
  public String executeFunction(String action, Object data) throws JSONException {
    switch (action) {
      case "requestFocus":
        // Focus is requested on the UI thread and the function returns null immediately.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Cocos2dxGLSurfaceView.getInstance().requestFocus();
          }
        });
        break;
      default:
        Timber.w("Invalid command: " + action);
        break;
    }

    return null;
  }

  /**
   * Dispatch a native-specific function or other action
   *
   * @param action Action to perform
   * @param data   Data JSON hash
   */
  private void dispatchNative(String action, String data) throws JSONException {
    switch (action) {
      case "submit":
        // The data string is parsed as the submit object; handleSubmit returns at once and does
        // its work on a new thread.
        handleSubmit(new JSONObject(data));
        break;
      // The loading screen is shown and clean-up is requested first; the restart, render and login
      // then run on the GL thread.
      case "restartApp":
        ((Main) activity).showLoadingScreen();
        ((Main) activity).performAction("cleanupToHide");
        Cocos2dxHelper.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            Cocos2dxHelper.nativeRestartCocos();
            Cocos2dxHelper.nativeRender();
            ((Main) activity).login(null, null);
          }
        });
        break;
      case "multipleAction":
        JSONArray arr = new JSONArray(data);
        for (int i = 0; i < arr.length(); i++) {
          // optString turns an element into text whether it is an object or a string, so both
          // forms are parsed as one pair of action and data.
          JSONObject pair = new JSONObject(arr.optString(i));
          dispatchNative(pair.optString("action"), pair.optString("data"));
        }
        break;
      case "clearDeviceCache":
        ((Main) activity).clearDeviceCache();
        break;
      case "performActionSAKit":
      case "launchSAKit":
        final JSONObject popup = new JSONObject(data);
        final JSONObject action_data = popup.optJSONObject("data");
        // asScene must be true inside the popup's "data" object; otherwise the popup's action and
        // data text go straight to performAction.
        if ((action_data != null) && action_data.optBoolean("asScene")) {
          // Restart the current scene and launch the kit on the GL thread, so the
          // launch runs only after the queued clean-up of the existing scene.
          Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
              Cocos2dxHelper.nativeRestartCocos();
              Cocos2dxHelper.nativeRender();
              ((Main) activity).mLaunchAction = popup.optString("action");
              ((Main) activity).mLaunchData = action_data;
              ((Main) activity).launchSAKit();
            }
          });
          break;
        } else {
          ((Main) activity).performAction(popup.optString("action"), popup.optString("data"));
        }
        break;
      case "openURL":
        Cocos2dxHelper.openURL(activity, data);
        break;
      default:
        Timber.w("Unknown native action: " + action);
        break;
    }
  }

  private void handleSubmit(final JSONObject submit) {
    Thread submitRequest = new Thread(new Runnable() {
      @Override
      public void run() {
        HttpsURLConnection ucon = null;

        try {
          // Opens the submit object's "url". The response body is read as JSON whose "alerts"
          // value may be an array or its text, and counts as empty if absent.
          ucon = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(new URL(submit.optString("url")).openConnection());

          JSONObject json = new JSONObject(((Main) activity).readGET(ucon.getInputStream()));
          JSONArray alerts = new JSONArray(json.optString("alerts", "[]"));

          for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = new JSONObject(alerts.optString(i));
            String type = alert.optString("type");

            // "performAction" alerts are dispatched natively, and "message" alerts have "text"
            // renamed to "message" and go to genericMessage. Any other type is dispatched as an
            // "alert" action with the alert's text.
            if (type.equals("performAction")) {
              dispatchNative(alert.optString("action"), alert.optString("data"));
            } else if (type.equals("message")) {
              alert.put("message", alert.remove("text"));
              ((Main) activity).performAction("genericMessage", alert);
            } else {
              dispatchNative("alert", JSONObjectInstrumentation.toString(alert));
            }
          }
        } catch (Exception e) {
          Timber.e(e, "handleSubmit() " + e);
        } finally {
          // The connection is closed whether or not reading succeeded. Any exception is only
          // logged, and it also ends processing of the remaining alerts.
          if (ucon != null) ucon.disconnect();
        }
      }
    });

    submitRequest.start();
  }

  public static void stopTracking(boolean actually, AppCompatActivity activity) {
    // When actually is true, tracking stops everywhere: consent becomes false and do_not_sell
    // becomes "true". When it is false, both are reversed.
    AppsflyerPlugin.stopTracking(actually, activity);
    FirebasePlugin.stopTracking(actually);
    CrashlyticsPlugin.stopTracking(actually);

    // Keep all mediation platforms in sync on the TC state
    IronSource.setConsent(!actually);
    IronSource.setMetaData("do_not_sell", (actually ? "true" : "false"));

    FacebookSdk.setLimitEventAndDataUsage(activity, actually);
  }

  /**
   * Implemented in native code through JNI.
   */
  public static native int getRestartCount();
}
