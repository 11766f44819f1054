/*
 * Checks that login and the messaging service hand user data to the third-party SDK plugins
 * (AppsFlyer, New Relic, Intercom and Bugsnag) by reading the recorded SDK calls. Bugsnag's static
 * initialized flag gates what its plugin does, so it is reset after every test.
 */
package com.taldevik.acecasino;

import android.content.Intent;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SdkPluginsTest extends MainTestBase
{
    @After public void uninitBugsnag() {
        // A static flag would otherwise leave the next test's BugsnagPlugin already started.
        BugsnagPlugin.initialized = false;
    }

    @Test
    public void loginTellsAppsFlyerNewRelicAndIntercom() throws Exception {
        startLoggedIn();
        // The login request body as the server recorded it; it must carry the AppsFlyer user id
        // and UID.
        JSONObject login = FirebasePluginTest.loginBody(server);
        assertEquals(AppsflyerPlugin.getAppUserId(), login.getString("AppUserId"));
        assertTrue(Calls.all().contains("AppsFlyerLib.getAppsFlyerUID " + login.getString("AppsFlyerUID")));
        assertTrue(Calls.all().contains("NewRelic.start newrelic-application-token com.taldevik.acecasino"));
        assertTrue(Calls.all().contains("NewRelic.setUserId 1000"));
        assertTrue(Calls.all().contains("Intercom.loginIdentifiedUser intercom-app-id 1000"));
    }

    @Test
    public void newPushTokenGoesToAppsFlyer() {
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1");
        // The service is started directly, without waiting for it to stop.
        Robolectric.buildService(SAFirebaseMessagingService.class, token).create().startCommand(0, 1);
        assertTrue(sdkGot("AppsFlyerLib.updateServerUninstallToken tok-1"));
    }

    @Test
    public void bugsnagNamesTheUserByHandleOnceStarted() throws Exception {
        startLoggedIn();
        BugsnagPlugin plugin = new BugsnagPlugin(main);
        JSONObject user = new JSONObject().put("characterID", 1000).put("handle", "Ann");
        Calls.take();
        plugin.onLogin(user);
        // Before init, onLogin records no call at all.
        assertEquals(List.of(), Calls.take());
        BugsnagPlugin.init(main);
        assertEquals(List.of("Bugsnag.start " + main.getFilesDir() + " [BugsnagCocos2dxPlugin]"), Calls.take());
        plugin.onLogin(user);
        // The middle field of setUser is empty, which is why two spaces sit between the id and the
        // handle.
        assertEquals(List.of("Bugsnag.setUser 1000  Ann"), Calls.take());
    }

    @Test
    public void bugsnagFunctions() throws Exception {
        startLoggedIn();
        BugsnagPlugin plugin = new BugsnagPlugin(main);
        // Set directly so the functions run as if already started, skipping init.
        BugsnagPlugin.initialized = true;
        Calls.take();
        // Frames of the form name@file become JS.name(file:0), a line with no @ is dropped, and
        // both \n and \r\n separate lines.
        assertNull(plugin.executeFunction("notify", "{\"context\":\"Lobby\",\"message\":\"boom\",\"stack\":\"spin@reel.js\\nno frame\\r\\ndraw@ui.js\"}"));
        plugin.executeFunction("leaveBreadcrumb", "{\"key\":\"k\",\"value\":\"v\"}");
        plugin.executeFunction("startSession", "{}");
        plugin.executeFunction("nativeCrash", "{}");
        Cocos2dxScripts.settle(20);
        assertEquals(List.of("Bugsnag.notify java.lang.Throwable: Lobby : boom [JS.spin(reel.js:0), JS.draw(ui.js:0)]",
                "Bugsnag.leaveBreadcrumb k {k=v} LOG"), Calls.take());
        // startSession and nativeCrash show up in the engine calls, not in the SDK call record.
        assertTrue(engineCalls().containsAll(List.of("Bugsnag.startSession", "Bugsnag.nativeCrash")));
    }
}
