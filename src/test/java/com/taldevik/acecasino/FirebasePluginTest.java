/*
 * Checks that Firebase plugin functions reach the analytics SDK and that login sends the app
 * instance id kept in shared preferences. With a kept 32-character value, requestAppInstanceId
 * answers it without asking the SDK. Once the stored value is replaced by "x", it asks the SDK
 * once and stores the answer again.
 */
package com.taldevik.acecasino;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONObject;
import org.junit.Test;

import standin.Calls;
import standin.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FirebasePluginTest extends MainTestBase
{
    /**
     * Finds the first login POST among the recorded requests and URL-decodes the form body after "
     * data=" (six characters, hence the +6) into JSON. Answers null when no login was recorded.
     */
    static JSONObject loginBody(GameServer server) throws Exception {
        for (String request : server.requests())
            if (request.startsWith("POST game-server.example /slotzilla/characters/tryLogin/new."))
                return new JSONObject(URLDecoder.decode(request.substring(request.indexOf(" data=") + 6), StandardCharsets.UTF_8));
        return null;
    }

    @Test
    public void eventsAndPropertiesReachAnalytics() {
        startLoggedIn();
        Calls.take();
        // The whole options object, name included, becomes the event's parameters.
        assertNull(function("Firebase", "logEvent", "{\"name\":\"spin\",\"bet\":5,\"auto\":true}"));
        assertNull(function("Firebase", "setUserProperty", "{\"name\":\"tier\",\"property\":\"gold\"}"));
        // A property with no value makes no SDK call, which is why only one setUserProperty
        // appears below.
        assertNull(function("Firebase", "setUserProperty", "{\"name\":\"tier\"}"));
        assertEquals(List.of("FirebaseAnalytics.logEvent spin {auto=true, bet=5, name=spin}", "FirebaseAnalytics.setUserProperty tier gold"), Calls.take());
        assertEquals("{}", function("Firebase", "getConfig", "{}"));
        // Array options make getConfig answer null instead of "{}".
        assertNull(function("Firebase", "getConfig", "[]"));
    }

    @Test
    public void loginCarriesTheKeptAppInstanceId() throws Exception {
        startLoggedIn();
        SharedPreferences prefs = main.getSharedPreferences("com.franchise.firebase.prefs", Context.MODE_PRIVATE);
        String kept = prefs.getString("FIREBASE_PREFS_APPINSTANCEID", null);
        assertEquals(32, kept.length());
        JSONObject login = loginBody(server);
        assertEquals(kept, login.getString("firebaseAppInstanceId"));
        assertEquals("{}", login.getString("config"));
        assertTrue(Calls.all().contains("FirebaseAnalytics.setAnalyticsCollectionEnabled true"));
        assertTrue(Calls.all().contains("FirebaseCrashlytics.setCrashlyticsCollectionEnabled true"));

        Calls.take();
        assertEquals(kept, FirebasePlugin.requestAppInstanceId(main));
        assertEquals(List.of(), Calls.take());

        prefs.edit().putString("FIREBASE_PREFS_APPINSTANCEID", "x").commit();
        String[] fetched = new String[1];
        // The lookup runs on its own thread, which is joined before the checks.
        Thread fetch = new Thread(() -> fetched[0] = FirebasePlugin.requestAppInstanceId(main));
        fetch.start();
        fetch.join();
        Cocos2dxScripts.settle(20);
        assertEquals(kept, fetched[0]);
        assertEquals(kept, prefs.getString("FIREBASE_PREFS_APPINSTANCEID", null));
        // A single getAppInstanceId call shows the SDK was asked only for the replaced value.
        assertEquals(List.of("FirebaseAnalytics.getAppInstanceId"), Calls.take());
    }
}
