/*
 * Checks push handling end to end: Firebase messaging intents go into SAFirebaseMessagingService,
 * notifications get posted, and taps reach Main, the scripts and the game server. Before each test
 * the plugin's static readiness and pending-push fields are reset, so no state carries over from
 * an earlier test. push() confirms from the manifest that the service is the messaging target, and
 * deliver() waits until the service stops itself. resumes() polls the server's request record for
 * resume POSTs. The tests cover both a tap while the scripts are ready and a tap that started the
 * game, which stays pending until the scripts fetch it.
 */
package com.taldevik.acecasino;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationTest extends MainTestBase
{
    /**
     * Uses the application's notification manager, whose shadow lists the notifications that were
     * posted.
     */
    private NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** A new process: the scripts are not ready and no push is pending. */
    @Before public void freshProcess() throws Exception {
        // These statics outlive any one activity, so without this reset one test's pending push or
        // readiness would leak into the next; js-flags go back to false and the data goes back to
        // null.
        for (String name : new String[] { "jsReadyForPushNotifications", "pendingPushNotificationData" }) {
            Field field = PushNotificationPlugin.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.startsWith("js") ? (Object) false : null);
        }
    }

    /** Delivers an intent to the messaging service as Firebase does, and waits until it is handled. */
    private void deliver(Intent intent) {
        // startId 1 is passed so the service can stop itself once the message is handled.
        ServiceController<SAFirebaseMessagingService> service = Robolectric.buildService(SAFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Waits up to 200 rounds of settle(20); a service that never stops itself fails the
        // "handled" check.
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) Cocos2dxScripts.settle(20);
        assertTrue("handled", shadowOf(service.get()).isStoppedBySelf());
    }

    /** A push sent to the service that the manifest declares for messaging events. */
    private void push(String... pairs) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo declared = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        // Resolving the action proves the manifest routes MESSAGING_EVENT to this service and not
        // some other one.
        assertEquals(SAFirebaseMessagingService.class.getName(), declared.serviceInfo.name);
        // Arguments are key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        deliver(intent);
    }

    private Intent tap(String... pairs) {
        // Builds the same kind of intent a notification tap sends to Main, with the given extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        return intent;
    }

    /** The launch options POSTed to /characters/resume/<comboID>, once count of them are in. */
    private List<JSONObject> resumes(int count) throws Exception {
        // Each round rebuilds the list from every request so far, so count is a total and not a
        // count of new requests; each body must carry the logged-in characterID.
        for (int i = 0; i < 200; i++) {
            List<JSONObject> found = new ArrayList<>();
            for (String request : server.requests()) {
                String prefix = "POST game-server.example /slotzilla/characters/resume/" + main.mComboID + " data=";
                if (request.startsWith(prefix)) {
                    JSONObject body = new JSONObject(URLDecoder.decode(request.substring(prefix.length()), StandardCharsets.UTF_8));
                    assertEquals(main.mLoginResponse.optString("characterID"), body.getString("characterID"));
                    found.add(body.getJSONObject("launchOptions"));
                }
            }
            // Returns as soon as at least count are found, which may be more than count.
            if (found.size() >= count) return found;
            Cocos2dxScripts.settle(50);
        }
        fail("no resume POST");
        // Never reached, because fail throws; it is only there for the compiler.
        return null;
    }

    /** The JSON object in a result "1 <quoted JSON text>". */
    private static JSONObject quotedObject(String result) throws Exception {
        assertTrue(result, result.startsWith("1 "));
        // The payload is a JSON string literal holding JSON text, so nextValue unquotes it and the
        // text is then parsed as an object.
        return new JSONObject((String) new JSONTokener(result.substring(2)).nextValue());
    }

    @Test
    public void dataPushBecomesNotificationOnGeneralWhoseTapOpensMain() throws Exception {
        push("title", "Bonus", "message", "Spin now", "bfdata", "{\"type\":1}", "bfg", "bfg-1");
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("general", notification.getChannelId());
        assertEquals("Bonus", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Spin now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts Main with bfdata and bfg copied as extras.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"type\":1}", opened.getStringExtra("bfdata"));
        assertEquals("bfg-1", opened.getStringExtra("bfg"));

        // A push that replaces an untapped one opens with its own data.
        push("title", "Bonus", "message", "Spin now", "bfdata", "{\"type\":2}");
        push("title", "Bonus", "message", "Spin again", "bfdata", "{\"type\":3}");
        shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
        assertEquals("{\"type\":3}", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("bfdata"));
    }

    @Test
    public void pushesWithoutTextOrOfTypeZeroInTheForegroundAreDropped() {
        startLoggedIn();
        // A push with an empty message is dropped, and in the foreground a type 0 push is dropped
        // too.
        push("title", "Empty", "message", "");
        push("message", "Hi", "bfdata", "{\"type\":0}");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        controller.pause();
        // Once paused, a type 0 push is shown; lp_message wins over message for the text, and the
        // channel extra picks the channel.
        push("message", "Hi", "lp_message", "From LP", "channel", "promo", "bfdata", "{\"type\":0}");
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("promo", notification.getChannelId());
        assertEquals("From LP", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void firebaseTokenIsFetchedOrTheNewOneKeptAndHandedToAppsFlyer() throws Exception {
        startLoggedIn();
        assertTrue(token(action("PushNotification", "getFirebaseToken", "null")).startsWith("fcm-"));
        // A NEW_TOKEN intent forwards the token to AppsFlyer and replaces the token that
        // getFirebaseToken returns.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
        assertTrue(sdkGot("AppsFlyerLib.updateServerUninstallToken token-2"));
        assertEquals("token-2", token(action("PushNotification", "getFirebaseToken", "null")));
    }

    /**
     * Fails unless the result has code 1, then returns the token field of the JSON after the
     * prefix.
     */
    private static String token(String result) throws Exception {
        assertTrue(result, result.startsWith("1 "));
        return new JSONObject(result.substring(2)).getString("token");
    }

    @Test
    public void notificationTappedWhileRunningReachesTheScriptsAndTheServer() throws Exception {
        startLoggedIn();
        // With the scripts marked ready, a tap while running is posted to the engine at once
        // instead of being kept pending.
        assertEquals("1 \"Ok\"", action("PushNotification", "setReadyForPushNotifications", "[true]"));
        // Both the bfdata alone and a full object holding bfdata and bfg are posted to the engine.
        controller.newIntent(tap("bfdata", "{\"offer\":7}", "bfg", "bfg-7"));
        assertTrue(engineGot("performAction postPushNotificationData {\"offer\":7}"));
        assertTrue(engineGot("performAction postPushNotification {"));
        for (String call : engineCalls()) if (call.startsWith("performAction postPushNotification {")) {
            JSONObject posted = new JSONObject(call.substring("performAction postPushNotification ".length()));
            assertEquals("{\"offer\":7}", posted.getString("bfdata"));
            assertEquals("bfg-7", posted.getString("bfg"));
        }
        // The tap's bfg also goes to the server as a launch option in the resume POST.
        assertEquals("bfg-7", resumes(1).get(0).getString("bfg"));
    }

    @Test
    public void notificationThatStartedTheGameIsPendingAndItsLaunchOptionsSentAfterLogin() throws Exception {
        // A cold start from a tap: the scripts are not ready yet, so the push is kept pending
        // while its launch options still go out after login.
        start(tap("bfdata", "{\"offer\":8}", "bfg", "bfg-8"));
        assertTrue(engineGot("runScript "));
        assertEquals("bfg-8", resumes(1).get(0).getString("bfg"));
        JSONObject pending = quotedObject(action("PushNotification", "getPushNotification", "null"));
        assertEquals("{\"offer\":8}", pending.getString("bfdata"));
        assertEquals("bfg-8", pending.getString("bfg"));
        // The pending push is handed out once; the next call answers null.
        assertEquals("1 null", action("PushNotification", "getPushNotification", "null"));

        controller.newIntent(tap("bfdata", "{\"offer\":9}"));
        // getPushNotificationData returns only the bfdata, quoted, and also only once.
        assertEquals("1 " + JSONObject.quote("{\"offer\":9}"), action("PushNotification", "getPushNotificationData", "null"));
        assertEquals("1 null", action("PushNotification", "getPushNotificationData", "null"));
        assertEquals(2, resumes(2).size());
        // Because the scripts never declared themselves ready, no tap in this test was posted to
        // the engine.
        for (String call : engineCalls()) assertTrue(call, !call.startsWith("performAction postPushNotification"));
    }

    @Test
    public void createChannelAndNotificationSettings() {
        startLoggedIn();
        // createChannel creates a channel with id "general", and its name is "general" too.
        Cocos2dxScripts.action("PushNotification", "createChannel", "{}", "channel");
        Cocos2dxScripts.settle(100);
        NotificationChannel channel = notifications().getNotificationChannel("general");
        assertEquals("general", channel.getName().toString());
        // notificationSettings returns null and opens this app's notification settings.
        assertNull(function("PushNotification", "notificationSettings", "{}"));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(main.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
