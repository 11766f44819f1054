/*
 * Calls Crashlytics plugin functions through the engine and checks the SDK calls that each one
 * records. It also checks how login data and PluginUtil reporting reach Crashlytics. Calls.take()
 * before each block drops the calls made during start-up, so each list can be compared exactly.
 */
package com.taldevik.acecasino;

import com.telvator.cobra.PluginUtil;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONObject;
import org.junit.Test;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CrashlyticsPluginTest extends MainTestBase
{
    @Test
    public void functionsReachCrashlyticsAndTheEngine() {
        startLoggedIn();
        Calls.take();
        // set with a key and a value becomes one custom key and returns null to the script.
        assertNull(function("Crashlytics", "set", "{\"key\":\"lobby\",\"value\":\"slots\"}"));
        // log and nslog send the raw options text to the log, whatever fields it holds.
        function("Crashlytics", "log", "{\"m\":\"spin\"}");
        function("Crashlytics", "nslog", "{\"n\":1}");
        // notify logs "context : message : stack", with the stack split at its CRLF breaks into a
        // list.
        function("Crashlytics", "notify", "{\"context\":\"Lobby\",\"message\":\"boom\",\"stack\":\"a@x.js:1\\r\\nb@y.js:2\"}");
        // Options that are not JSON record nothing and still answer null.
        assertNull(function("Crashlytics", "set", "key=lobby"));
        // nativeCrash records no SDK call; it goes back to the engine as Crashlytics.nativeCrash.
        function("Crashlytics", "nativeCrash", "{}");
        Cocos2dxScripts.settle(20);
        assertEquals(List.of("FirebaseCrashlytics.setCustomKey lobby slots", "FirebaseCrashlytics.log {\"m\":\"spin\"}",
                "FirebaseCrashlytics.log {\"n\":1}", "FirebaseCrashlytics.log Lobby : boom : [a@x.js:1, b@y.js:2]"), Calls.take());
        assertTrue(engineCalls().contains("Crashlytics.nativeCrash"));
    }

    @Test
    public void crashThrowsToTheEngine() {
        startLoggedIn();
        try {
            // crash throws inside the plugin, and the function call surfaces it as an
            // IllegalStateException whose cause says Test Crash.
            function("Crashlytics", "crash", "{}");
            fail("no crash");
        } catch (IllegalStateException e) {
            assertEquals("Test Crash", e.getCause().getMessage());
        }
    }

    @Test
    public void loginSetsTheUserAndHonoursGdprWithdrawn() throws Exception {
        // gdprWithdrawn in the login reply turns collection off for both Crashlytics and
        // Analytics, and collection is never switched on.
        server.setLoginExtras(new JSONObject().put("gdprWithdrawn", true));
        startLoggedIn();
        List<String> calls = Calls.all();
        // The login's user id, 1000 here, becomes the Crashlytics user id.
        assertTrue(calls.contains("FirebaseCrashlytics.setUserId 1000"));
        assertTrue(calls.contains("FirebaseCrashlytics.setCrashlyticsCollectionEnabled false"));
        assertTrue(calls.contains("FirebaseAnalytics.setAnalyticsCollectionEnabled false"));
        assertTrue(!calls.contains("FirebaseCrashlytics.setCrashlyticsCollectionEnabled true"));
    }

    @Test
    public void pluginUtilReportsReachCrashlyticsAndNewRelic() {
        startLoggedIn();
        Calls.take();
        PluginUtil.log("hello");
        // A null message records nothing.
        PluginUtil.log(null);
        PluginUtil.setCustomKey("k", "v");
        PluginUtil.recordException(new IllegalStateException("bad"));
        PluginUtil.notify("note");
        Cocos2dxScripts.settle(20);
        // log goes to both New Relic and Crashlytics, and notify records its text as a plain
        // Exception.
        assertEquals(List.of("NewRelic.recordBreadcrumb hello", "FirebaseCrashlytics.log hello", "FirebaseCrashlytics.setCustomKey k v",
                "FirebaseCrashlytics.recordException java.lang.IllegalStateException: bad",
                "FirebaseCrashlytics.recordException java.lang.Exception: note"), Calls.take());
    }
}
