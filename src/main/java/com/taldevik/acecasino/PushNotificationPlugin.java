/*
 * Bridges push notifications between Android intents and the game's JS side. handleIntent takes
 * each launching or new intent and posts its extras to JS at once when JS has set the ready flag
 * through setReadyForPushNotifications. Otherwise it parks them in a static bundle, which
 * getPushNotification or getPushNotificationData later drain once. The same intent yields launch
 * options (the data URL and the bfg extra), which sendResume posts to the server's
 * characters/resume endpoint on a background thread; before login they wait in
 * deferredLaunchOptions until onLogin. execute also serves the FCM token and creates notification
 * channels, and executeFunction opens the system notification settings.
 */
package com.taldevik.acecasino;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.telvator.cobra.PluginUtil;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PushNotificationPlugin extends NativePlugin {
  static final String TAG = "PushNotification";

  /**
   * Static, so it is shared by every plugin instance in the process; false until JS sends
   * setReadyForPushNotifications with true, and while false handleIntent stores extras instead of
   * posting them.
   */
  private  static boolean jsReadyForPushNotifications;
  /**
   * Extras of a push that arrived before JS was ready; a later push overwrites it, and whichever
   * getter runs first returns it and clears it.
   */
  private static Bundle pendingPushNotificationData;

  /**
   * Launch options from an intent handled before login; only the latest set is kept, and onLogin
   * sends it and clears it so it goes out at most once.
   */
  private JSONObject deferredLaunchOptions = null;

  PushNotificationPlugin(Main main) {
    super(main);
  }

  @Override
  public void onLogin(JSONObject data) {
    if (deferredLaunchOptions != null) {
      sendResume(deferredLaunchOptions);
      deferredLaunchOptions = null;
    }
  }

  @Override
  public void onCreate() {
    // A notification tapped while the game was not running started the activity with its extras.
    if (activity.getIntent().getExtras() != null) handleIntent(activity.getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    handleIntent(intent);
  }

  @Override
  public void execute(String action, Object args, CallbackContext ctx) throws JSONException {
    JSONObject message;
    String result;

    switch (action) {
      case "getPushNotification":
        message = new JSONObject();
        if (pendingPushNotificationData != null) {
          // Each extra is converted with JSONObject.wrap, so strings, numbers and collections
          // become JSON values; a key that put rejects is logged and skipped rather than failing
          // the call.
          for (String key : pendingPushNotificationData.keySet()) {
            try {
              message.put(key, JSONObject.wrap(pendingPushNotificationData.get(key)));
            } catch (JSONException jsone) {
              Timber.e("Invalid key in pending push " + key);
            }
          }
        }
        // JS gets null, not an empty object, when nothing is pending, so no push differs from a
        // push with no extras.
        result = pendingPushNotificationData != null ? message.toString() : null;
        ctx.success(result);
        // Cleared after replying so the same push is delivered only once, whichever getter reads
        // it.
        pendingPushNotificationData = null;
        break;
      case "setReadyForPushNotifications":
        // args arrives as JSON array text whose first element is the flag; for example [true]
        // makes handleIntent post later pushes directly.
        JSONArray arg = new JSONArray(args.toString());
        jsReadyForPushNotifications = arg.getBoolean(0);
        ctx.success();
        break;
      case "getFirebaseToken":
        // Returns the token cached in shared preferences; when none is cached, fetchToken asks FCM
        // and the callback re-reads the cache, and if the fetch failed the put removes the key, so
        // the reply is an empty object.
        String token = SAFirebaseMessagingService.getToken(activity);
        if (token != null) {
          JSONObject obj = new JSONObject();
          obj.put("token", token);
          ctx.success(obj);
        } else {
          SAFirebaseMessagingService.fetchToken(activity, new Runnable() {
            @Override
            public void run() {
              JSONObject obj = new JSONObject();
              try {
                obj.put("token", SAFirebaseMessagingService.getToken(activity));
              } catch (JSONException e) {
              }
              ctx.success(obj);
            }
          });
        }
        break;
      case "getPushNotificationData":
        if (pendingPushNotificationData != null) {
          // Only the bfdata string is returned, or null when nothing is pending or the bundle
          // lacks that key; the rest of the pending extras is dropped by the clear below.
          result = pendingPushNotificationData.getString("bfdata");
        } else {
          result = null;
        }
        ctx.success(result);
        pendingPushNotificationData = null;
        break;
      case "createChannel":
        // Channels exist only from API 26; on older versions nothing is created but the call still
        // reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Create the NotificationChannel
          JSONObject channel = new JSONObject(args.toString());
          // Defaults are id general, matching the messaging service's fallback channel, a name
          // equal to the id, and an empty description; for example {"channelID":"promo"} creates
          // channel promo named promo.
          String channelId = channel.optString("channelID", "general");
          String channelName = channel.optString("channelName", channelId);
          String channelDescription = channel.optString("channelDescription", "");
          int importance = NotificationManager.IMPORTANCE_DEFAULT;
          NotificationChannel alarmChannel = new NotificationChannel(channelId, channelName, importance);
          alarmChannel.setDescription(channelDescription);
          alarmChannel.enableVibration(true);
          alarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

          // Register the channel with the system; you can't change the importance
          // or other notification behaviors after this
          NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
          notificationManager.createNotificationChannel(alarmChannel);
        }
        ctx.success();
        break;
      default:
        // Unknown actions get an invalid-command error result and no success callback.
        ctx.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
        return;
    }
  }

  @Override
  public String executeFunction(String action, Object args) throws JSONException {
    // args must be JSON object text even though notificationSettings reads nothing from it;
    // malformed text throws JSONException before the switch.
    JSONObject inArgs = new JSONObject(args.toString());
    String result = null;

    switch (action) {
      case "notificationSettings":
        Intent intent = new Intent();
        // From API 26 the package goes in the platform extra; earlier versions get the package and
        // uid under plain string keys.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
          intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
          intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
          intent.putExtra("app_package", activity.getPackageName());
          intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        }
        activity.startActivity(intent);
        break;
      default:
        Timber.e("FirebasePlugin trying to execute unknown command: " + action);
    }

    // Always null; the action is performed only for its side effect.
    return result;
  }


  /**
   * handleIntent() forwards push data of the intent to JS or keeps it pending,
   * then sends or defers the launch options.
   *
   * @param thisIntent the intent that started or resumed the activity
   */
  private void handleIntent(Intent thisIntent) {
    Bundle data = thisIntent.getExtras();

    // handling push notif
    if (data != null) {
      // Ready JS gets the raw bfdata string first, when present, and then every extra as one JSON
      // object, so a push with bfdata triggers two actions.
      if (jsReadyForPushNotifications) {
        if (data.containsKey("bfdata")) {
          ((Main)activity).performAction("postPushNotificationData", data.getString("bfdata"));
        }
        JSONObject json = new JSONObject();
        for (String key : data.keySet()) {
          try {
            json.put(key, JSONObject.wrap(data.get(key)));
          } catch (JSONException jsone) {
            Timber.e("Invalid key in pending push " + key);
          }
        }
        ((Main) activity).performAction("postPushNotification", json.toString());
      } else {
        // The bundle itself is kept, replacing any earlier pending push.
        pendingPushNotificationData = data;
      }
    }

    // processing launch options
    JSONObject launchOptions = new JSONObject();
    // Launch options are built for every intent, even one without extras; a deep link with no push
    // yields only the URL key.
    try {
      String dataString = thisIntent.getDataString();
      String bfg;

      if (dataString != null) {
        launchOptions.put("UIApplicationLaunchOptionsURLKey", dataString);
      }
      if (data != null && data.containsKey("bfg")) {
        bfg = data.getString("bfg");
        launchOptions.put("bfg", bfg);
      }
    } catch (Exception e) {
      // A failure here drops the launch options entirely: nothing is sent or deferred.
      Timber.e("handleIntent() " + e);
      PluginUtil.recordException(e);
      return;
    }

    // A non-null login response means the player is logged in; otherwise the options wait for
    // onLogin.
    if (((Main) activity).mLoginResponse != null) {
      sendResume(launchOptions);
    } else {
      deferredLaunchOptions = launchOptions;
    }
  }

  private void sendResume(final JSONObject launchOptions) {
    // Values are read on the calling thread before the worker starts, so the request uses the
    // login state at call time.
    if (((Main) activity).mLoginResponse != null) {
      final String appBaseURL = ((Main) activity).mAppBaseURL;
      final String comboID = ((Main) activity).mComboID;
      final String characterID = ((Main) activity).mLoginResponse.optString("characterID");

      new Thread(new Runnable() {
        public void run() {
          HttpsURLConnection urlConnection = null;

          try {
            // Posts {characterID, launchOptions} to appBaseURL/characters/resume/comboID; the cast
            // requires an https base URL, otherwise the ClassCastException is caught and recorded.
            URL url = new URL(appBaseURL + "/characters/resume/" + comboID);
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setDoOutput(true);
            JSONObject postData = new JSONObject();
            postData.put("characterID", characterID);
            postData.put("launchOptions", launchOptions);
            ((Main) activity).writePOST(urlConnection.getOutputStream(), postData.toString());

            ((Main) activity).readGET(urlConnection.getInputStream());
            Log.d(TAG, "sendResume in pushnotificationplugin " + postData.toString());
          } catch (Exception e) {
            Timber.e("handleIntent() " + e);
            PluginUtil.recordException(e);
          } finally {
            // Disconnect runs on success and failure alike so the connection is released.
            if (urlConnection != null)
              urlConnection.disconnect();
          }
        }
      }).start();
    }
  }
}
