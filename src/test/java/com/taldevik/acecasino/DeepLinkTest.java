/*
 * Checks that a view intent's link reaches the scripts exactly once, after main.js has run, and
 * that a plain start sends none. The last test pins the JSON that NotificationSerializer writes
 * for a string, null and map argument, and for no notification at all.
 */
package com.taldevik.acecasino;

import android.content.Intent;
import android.net.Uri;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfgunityandroid.notifications.NotificationSerializer;

import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONObject;
import org.junit.Test;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeepLinkTest extends MainTestBase
{
    private static final String LINK = "slotzilla://open?promo=7";

    @Test
    public void startWithDataUriHandsTheLinkToTheScriptsAfterMainJsOnce() throws Exception {
        // Starts with an ACTION_VIEW intent whose data is the link.
        start(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(LINK)));
        assertTrue(engineGot("performAction handleDeepLink "));
        String link = null;
        // Keeps the last handleDeepLink call; its text after the prefix is the JSON payload.
        for (String c : engineCalls()) if (c.startsWith("performAction handleDeepLink ")) link = c;
        // main.js must run before the link is handed over.
        callsInOrder("runScript " + main.getFilesDir() + "/SAResources/main.js", link);
        JSONObject payload = new JSONObject(link.substring("performAction handleDeepLink ".length()));
        assertEquals(LINK, payload.getString("deepLink"));
        // The link appears twice, as deepLink and as conversionData.link.
        assertEquals(LINK, payload.getJSONObject("conversionData").getString("link"));
        assertTrue(sdkGot("FirebaseCrashlytics.log BigFishSDKPlugin.handleDeepLink " + LINK));

        // Clears the engine record so the restart's calls are checked alone.
        Cocos2dxEngine.take();
        // restartApp runs main.js again; the first start has used up the link, so it must not be
        // sent a second time.
        action("General", "dispatchNative", "[{\"action\":\"restartApp\",\"data\":\"{}\"}]");
        assertTrue(engineGot("runScript "));
        // A longer settle gives a late handleDeepLink time to appear before the check.
        Cocos2dxScripts.settle(300);
        for (String call : engineCalls()) assertTrue(call, !call.startsWith("performAction handleDeepLink"));
    }

    @Test
    public void startWithoutDataUriSendsNoLink() {
        startLoggedIn();
        for (String call : engineCalls()) assertTrue(call, !call.startsWith("performAction handleDeepLink"));
        for (String call : Calls.all()) assertTrue(call, !call.contains("handleDeepLink"));
    }

    @Test
    public void notificationSerializerWritesWhatTheScriptsRead() throws Exception {
        // A String argument is not copied raw but written in the encoded form shown, and the JSON
        // has a space after the comma.
        assertEquals("{\"name\":\"NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT\", \"arg\":\"ImE-Yj9jIg==\"}",
                NotificationSerializer.notificationToJson(new NSNotification("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", "a>b?c")));
        // A null argument becomes an empty string.
        assertEquals("{\"name\":\"NOTIFICATION_GONE\", \"arg\":\"\"}", NotificationSerializer.notificationToJson(new NSNotification("NOTIFICATION_GONE", null)));
        // A map argument is written as a nested JSON object, and its text keeps < and & as they
        // are.
        JSONObject plain = new JSONObject(NotificationSerializer.notificationToJson(
                new NSNotification("NOTIFICATION_SHOWN", Collections.singletonMap("text", "a<b&c"))));
        assertEquals("a<b&c", plain.getJSONObject("arg").getString("text"));
        // A null notification gives null, not an empty JSON text.
        assertNull(NotificationSerializer.notificationToJson(null));
    }
}
