package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Messaging's RemoteMessage (the vendor SDK can't be had here): one push,
 * made from the extras of the intent that delivered it. Every string extra is a data entry,
 * except those named "notification.*", which make up the notification part.
 */
public class RemoteMessage
{
    static final String NOTIFICATION_PREFIX = "notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        boolean hasNotification = false;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (key.startsWith(NOTIFICATION_PREFIX)) {
                    hasNotification = true;
                } else if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        notification = hasNotification ? new Notification() : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null when the push carried no notification part. */
    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a push (the program only checks whether there is one). */
    public static class Notification
    {
        private Notification() {}
    }
}
