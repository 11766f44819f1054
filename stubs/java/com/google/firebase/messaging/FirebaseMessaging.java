package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase Messaging (the vendor SDK can't be had here): the push token of this
 * install is made on the first request and kept in the app's preferences; when it is made, the
 * app's messaging service (the one declared for MESSAGING_EVENT) is told through onNewToken.
 */
public class FirebaseMessaging
{
    private static final String PREFS_FILE = "standin.firebase.messaging";
    private static final String PREFS_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Needs the default FirebaseApp: throws IllegalStateException before initializeApp. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        standin.Calls.record("FirebaseMessaging.getToken");
        String[] made = { null };
        // The token is made locally, not fetched from the messaging servers. Only the call that
        // makes it starts the app's messaging service with NEW_TOKEN.
        String token = standin.Install.id(context, PREFS_FILE, PREFS_TOKEN, () -> made[0] = "fcm-" + UUID.randomUUID());
        if (made[0] != null) {
            Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(query, 0)) {
                context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                        .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                        .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
            }
        }
        return Tasks.forResult(token);
    }
}
