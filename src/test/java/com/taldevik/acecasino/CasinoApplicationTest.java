/*
 * Checks what the application does outside Main. This covers the AppsFlyer and Intercom calls it
 * makes in onCreate, the activity lifecycle breadcrumbs it sends to Crashlytics and New Relic, and
 * the Crashlytics keys it sets on each memory-trim level. The SDK calls are read from the shared
 * Calls record, which the base class clears before each test, so a rule grabs the onCreate calls
 * before that.
 */
package com.taldevik.acecasino;

import android.content.ComponentCallbacks2;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxScripts;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CasinoApplicationTest extends MainTestBase
{
    /** The calls the application made in onCreate, before the base's @Before clears the record. */
    private List<String> appCreate;

    @Rule public final TestRule takeAppCreate = (base, description) -> new Statement() {
        @Override public void evaluate() throws Throwable { appCreate = Calls.take(); base.evaluate(); }
    };

    /**
     * Clears the record, delivers one trim level, settles, and returns the calls with any trailing
     * megabyte count replaced. For example, "free_memory 37MB" becomes "free_memory nMB", so
     * values that differ per run compare equal.
     */
    private static List<String> trim(int level) {
        Calls.take();
        RuntimeEnvironment.getApplication().onTrimMemory(level);
        Cocos2dxScripts.settle(20);
        List<String> keys = new ArrayList<>();
        for (String call : Calls.take()) keys.add(call.replaceFirst(" \\d+MB$", " nMB"));
        return keys;
    }

    @Test
    public void onCreateStartsAppsFlyerWithTheKeptUserAndIntercom() {
        // The user id handed out must match the one kept in the appsflyer.prefs file.
        String userId = AppsflyerPlugin.getAppUserId();
        assertEquals(userId, RuntimeEnvironment.getApplication().getSharedPreferences("appsflyer.prefs", Context.MODE_PRIVATE).getString("APPSFLYER_PREFS_APPUSERID", null));
        // Both searches keep the last match; the check needs start strictly after
        // setCustomerUserId, and a -1 for either fails it.
        int customer = appCreate.lastIndexOf("AppsFlyerLib.setCustomerUserId " + userId);
        int start = -1;
        for (int i = 0; i < appCreate.size(); i++) if (appCreate.get(i).startsWith("AppsFlyerLib.start appsflyer-dev-key ")) start = i;
        assertTrue(appCreate.toString(), customer >= 0 && start > customer);
        assertTrue(appCreate.contains("Intercom.initialize intercom-api-key intercom-app-id"));
    }

    @Test
    public void lifecycleOfOtherActivitiesIsLoggedNotMain() {
        startLoggedIn();
        // Main's own lifecycle leaves no onActivity entries at all.
        for (String call : Calls.all()) assertFalse(call, call.contains("onActivity"));
        ActivityController<AdminScreenActivity> admin = Robolectric.buildActivity(AdminScreenActivity.class).setup();
        // Created and Started come from setup; pause, stop and destroy drive the rest of the
        // lifecycle.
        admin.pause().stop().destroy();
        Cocos2dxScripts.settle(20);
        for (String event : new String[] { "Created", "Started", "Stopped", "Destroyed" }) {
            assertTrue(event, Calls.all().contains("FirebaseCrashlytics.log onActivity" + event + ":AdminScreenActivity"));
            assertTrue(event, Calls.all().contains("NewRelic.recordBreadcrumb onActivity" + event + ":AdminScreenActivity"));
        }
        // Resumed and Paused are never logged, even though setup resumed the admin screen and
        // pause() paused it.
        for (String call : Calls.all()) assertFalse(call, call.contains("onActivityResumed") || call.contains("onActivityPaused"));
    }

    @Test
    public void memoryTrimLevelsGoToCrashlyticsKeys() {
        startLoggedIn();
        // BACKGROUND records a single onTrimMemory key, and UI_HIDDEN records nothing.
        assertEquals(List.of("FirebaseCrashlytics.setCustomKey onTrimMemory TRIM_MEMORY_BACKGROUND"), trim(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND));
        assertEquals(List.of(), trim(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN));
        String[] levels = { "COMPLETE", "MODERATE", "RUNNING_CRITICAL", "RUNNING_LOW", "RUNNING_MODERATE" };
        int[] codes = { ComponentCallbacks2.TRIM_MEMORY_COMPLETE, ComponentCallbacks2.TRIM_MEMORY_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE };
        for (int i = 0; i < levels.length; i++) {
            List<String> keys = trim(codes[i]);
            // Each other level gives seven keys: the level name first, then six memory figures in
            // megabytes.
            assertEquals(keys.toString(), 7, keys.size());
            assertEquals("FirebaseCrashlytics.setCustomKey memory_trim_level TRIM_MEMORY_" + levels[i], keys.get(0));
            for (String key : new String[] { "total_memory", "free_memory", "memory_usage", "max_memory", "native_heap_allocated", "native_heap_size" })
                assertTrue(key, keys.contains("FirebaseCrashlytics.setCustomKey " + key + " nMB"));
        }
    }
}
