/*
 * Receives FCM messages and tokens, and turns data messages into system notifications that reopen
 * Main with the push data as extras. onNewToken and fetchToken keep the latest token in private
 * shared preferences, where PushNotificationPlugin reads it through getToken. Data payloads go
 * through squelchPushNotification, which drops those without text and, while mInForeground is set
 * by the static onResume and onPause, those whose bfdata type is 0. The rest are built with an
 * optional image downloaded from lp_imageUrl. Messages with only a notification part are not
 * posted here.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONObject;

public class SAFirebaseMessagingService extends FirebaseMessagingService {

  private static final String FCM_PREFS_FILE = "FCM_PREFS";
  private static final String FCM_TOKEN_KEY = "FCM_TOKEN";

  /**
   * True between calls to onResume and onPause, false before the first onResume.
   */
  private static boolean mInForeground = false;

  @Override
  public void onNewToken(@NonNull String token) {
    super.onNewToken(token);

    // apply writes asynchronously; getToken reads the same file and key.
    getSharedPreferences(FCM_PREFS_FILE, MODE_PRIVATE).edit().putString(FCM_TOKEN_KEY, token).apply();
    AppsflyerPlugin.onNewToken(token);
  }

  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    // Only data payloads are posted; a message with an empty data map shows nothing.
    if (remoteMessage.getData().size() > 0) {
      postNotification(remoteMessage.getData());
    }

    if (remoteMessage.getNotification() != null) {

    }
  }

  // returns true if it should not be shown
  private boolean squelchPushNotification(Map<String, String> data) {
    String message;
    int bfgType = -1;

    // lp_message wins whenever the key is present, else message; for example {message:"Hi",
    // lp_message:""} picks the empty lp_message and is squelched.
    message = data.get((data.get("lp_message") == null) ? "message" : "lp_message");
    if ((message == null) || message.isEmpty()) {
      return true;
    }

    // bfdata must be JSON object text; unparsable JSON or a non-integer type leaves bfgType at -1,
    // so the push is shown.
    if ((mInForeground == true) && (data.get("bfdata") != null)) {
      String bfdata = data.get("bfdata");
      try {
        JSONObject obj = new JSONObject(bfdata);
        if (obj.has("type")) {
          bfgType = obj.getInt("type");
        }
      } catch (Exception e) {
        // no usable type, keep the default
      }

      // drop type 0 messages while in the foreground
      if (bfgType == 0) {
        return true;
      }
    }

    return false;
  }

  private void postNotification(Map<String, String> data) {
    if (squelchPushNotification(data)) {
      return;
    }

    String message;
    String title = data.get("title");
    String channelId;
    String imageUrl;

    // okay post a notification
    message = data.get((data.get("lp_message") == null) ? "message" : "lp_message");
    // The channel is "general", createChannel's default, unless the data names one. On API 26 and
    // later the channel must already exist, or the notification is not shown.
    channelId = "general";
    if (data.get("channel") != null) {
      channelId = data.get("channel");
    }
    imageUrl = data.get("lp_imageUrl");

    Intent intent = new Intent(this, Main.class);
    // SINGLE_TOP lets a Main already on top receive the tap through onNewIntent, where
    // PushNotificationPlugin reads the extras.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    Bundle extras = new Bundle();
    // Every data entry becomes a string extra, so bfdata and bfg reach handleIntent unchanged.
    for (Map.Entry<String, String> entry : data.entrySet()) {
        extras.putString(entry.getKey(), entry.getValue());
    }
    intent.putExtras(extras);

    // UPDATE_CURRENT puts this push's extras into the pending intent that an untapped earlier
    // notification left under the same request code.
    int intentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
    // FLAG_IMMUTABLE is added from API 31, where pending intents must state their mutability.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      intentFlags |= PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 1 /* Request code */, intent,
            intentFlags);

    NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.notify)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_HIGH);

    // The image download runs before posting, on the thread FCM calls onMessageReceived on; an
    // unreachable URL or undecodable image just leaves no large icon.
    if (imageUrl != null) {
      try {
        URL url = new URL(imageUrl);
        URLConnection connection = url.openConnection();
        InputStream input = connection.getInputStream();
        Bitmap bmp = BitmapFactory.decodeStream(input);
        input.close();
        if (bmp != null) {
          notificationBuilder.setLargeIcon(bmp);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    Notification notification = notificationBuilder.build();

    NotificationManager notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // The fixed id means each new push replaces the previous notification instead of stacking.
    notificationManager.notify(R.string.app_name, notification);
  }

  /**
   * Returns null until onNewToken or a successful fetchToken has stored a token.
   */
  public static String getToken(Activity activity) {
    return activity.getSharedPreferences(FCM_PREFS_FILE, MODE_PRIVATE).getString(FCM_TOKEN_KEY, null);
  }

  public static void fetchToken(Activity activity, Runnable cb) {
    FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
              @Override
              public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                  // Get new FCM registration token
                  String token = task.getResult();
                  activity.getSharedPreferences(FCM_PREFS_FILE, MODE_PRIVATE).edit().putString(FCM_TOKEN_KEY, token).apply();
                }

                // The callback runs on success and failure alike; on failure the cache is
                // unchanged.
                cb.run();
              }
            });
  }

  public static void onPause() {
    mInForeground = false;
  }

  public static void onResume() {
    mInForeground = true;
  }
}
