/*
 * Hands push notification payloads to the script layer, holding one payload back until the script
 * side says it is ready. recievedPushNotification either delivers the payload at once through the
 * fragment's "postPushNotificationData" action or stores it in a static slot. The script side
 * later pulls the stored payload with "getPushNotificationData", which also empties the slot.
 * Readiness is a static flag set by "setReadyForPushNotifications", so the flag and the slot are
 * shared by every plugin instance.
 */
package com.taldevik.acecasino.cocos;

import com.telvator.cocos.lib.CocosFragment;
import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;

public class PushNotificationPlugin extends NativePlugin {

    public static final String TAG = "PushNotification";

    /**
     * Holds only the latest undelivered payload; a second push that arrives before this one is
     * fetched overwrites it.
     */
    private static String pendingPushNotificationData = null;
    private static boolean jsReadyForPushNotifications = false;

    @Override
    public void execute(String action, Object argsJSON, CallbackContext callbackContext) throws JSONException {

        switch (action) {
            case "getPushNotificationData":
                // Replies with the pending payload, which may be null, and then clears it, so each
                // stored payload is returned at most once.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, pendingPushNotificationData));
                pendingPushNotificationData = null;
                break;

            case "setReadyForPushNotifications":
                JSONArray json = new JSONArray(argsJSON.toString());
                // Expects an array whose first element is a boolean, e.g. [true]; getBoolean
                // throws JSONException if it is missing or not boolean-like.
                PushNotificationPlugin.jsReadyForPushNotifications = json.getBoolean(0);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                break;

            default:
                callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
                break;
        }
    }

    public static void recievedPushNotification(String pushData) {
        //shove the data into the javascript land
        if (pushData != null) {
            CocosFragment fc = (CocosFragment)CocosFragment.instance();

            // Stores the payload when there is no fragment yet or the script side has not declared
            // readiness; otherwise it is delivered straight away and nothing is stored.
            if ((fc == null) || !PushNotificationPlugin.jsReadyForPushNotifications) {
                PushNotificationPlugin.pendingPushNotificationData = pushData;
            } else {
                //deliver the push right now!
                fc.performAction("postPushNotificationData", pushData);
            }
        }
    }
}
