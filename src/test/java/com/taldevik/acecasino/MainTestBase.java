/*
 * Base for tests that run Main against a recorded game server and engine. Before each test it
 * makes a fresh server, clears the engine and SDK call logs and moves the clock forward a minute;
 * afterwards it restores the admin system property and stops the server. Helpers run plugin
 * actions the way the engine does and wait on recorded calls by polling with time limits.
 * controller and main are set only by start, so they stay null until a test starts Main.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxScripts;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import standin.Calls;
import standin.GameServer;
import standin.HostRunner;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server and Main as the program joins them; the engine's side in hand. */
@RunWith(HostRunner.class)
public abstract class MainTestBase
{
    protected GameServer server;
    protected ActivityController<Main> controller;
    protected Main main;
    /**
     * Static so callback ids stay unique across every test in the run, keeping an old result from
     * matching a new action.
     */
    private static int callbacks = 0;
    private String adminProperty;
    private Intent adminIntent;

    @Before public void startServer() throws Exception {
        // Saved so that an admin test's setting is restored or cleared afterwards instead of
        // leaking into later tests.
        adminProperty = System.getProperty("acecasino.admin");
        server = new GameServer();
        Cocos2dxEngine.take();
        Cocos2dxEngine.scriptsRun(false);
        Calls.take();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    @After public void stopServer() {
        if (adminProperty == null) System.clearProperty("acecasino.admin");
        else System.setProperty("acecasino.admin", adminProperty);
        server.stop();
        // Settling after the stop gives work already posted time to run before the next test.
        Cocos2dxScripts.settle(50);
    }

    protected Main start(Intent intent) {
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        return main = controller.get();
    }

    /** Starts Main and waits until it has logged in and run main.js. */
    protected Main startLoggedIn() {
        start(null);
        // main.js runs only after the login, so waiting up to 30 s for it means startup finished;
        // the test fails otherwise.
        assertTrue("main.js run", Cocos2dxScripts.until("runScript ", 30000));
        return main;
    }

    /** Starts Main as an admin build and opens the admin screen that it asks for. */
    protected AdminScreenActivity openAdminScreen() {
        System.setProperty("acecasino.admin", "true");
        start(null);
        // Main starts the admin screen for a result; its intent is kept so startFrom can send the
        // result back to it.
        Cocos2dxScripts.settle(200);
        adminIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AdminScreenActivity.class, adminIntent).setup().get();
    }

    /** Presses the admin screen's Start and hands its answer back to Main. */
    protected void startFrom(AdminScreenActivity screen) {
        labelled(screen, "Start").performClick();
        // Hands the screen's result code and intent to Main the way Android would; it needs
        // adminIntent, so openAdminScreen must come first.
        shadowOf(main).receiveResult(adminIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The first view of that type at or under view, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself is checked before its children, in child order.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The screen's view whose text or hint is label; fails when there is none. */
    protected static View labelled(Activity screen, String label) {
        View found = labelled(screen.getWindow().getDecorView(), label);
        if (found == null) fail("no " + label);
        return found;
    }

    private static View labelled(View view, String label) {
        // Matches text or hint exactly; String.valueOf turns a missing hint into "null", which
        // matches only the label "null".
        if (view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || label.contentEquals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Runs an action as the engine does; answers "status data" of its plugin result. */
    protected String action(String plugin, String action, String options) {
        // Pre-increment makes ids start at t1.
        String id = "t" + ++callbacks;
        Cocos2dxScripts.action(plugin, action, options, id);
        String prefix = "pluginResult " + id + " ";
        // Waits up to 10 s for this id's result and fails the test instead of answering null when
        // none comes.
        if (!Cocos2dxScripts.until(prefix, 10000)) fail("no result for " + plugin + "." + action);
        for (String call : Cocos2dxEngine.calls()) if (call.startsWith(prefix)) return call.substring(prefix.length());
        return null;
    }

    protected String function(String plugin, String function, String options) {
        return Cocos2dxScripts.function(plugin, function, options);
    }

    /** Waits until the engine has been sent a call starting with prefix. */
    protected boolean engineGot(String prefix) {
        return Cocos2dxScripts.until(prefix, 10000);
    }

    /** Waits until an SDK stand-in has recorded a call starting with prefix. */
    protected boolean sdkGot(String prefix) {
        // Polls up to 200 times with 50 ms settles, so it gives up after roughly 10 s.
        for (int i = 0; i < 200; i++) {
            for (String call : Calls.all()) if (call.startsWith(prefix)) return true;
            Cocos2dxScripts.settle(50);
        }
        return false;
    }

    /** The engine has been sent these calls, in this order (others may come between). */
    protected static void callsInOrder(String... expected) {
        List<String> calls = engineCalls();
        int at = -1;
        for (String call : expected) {
            // Searches only after the previous match, so each expected call must come later. For
            // calls [a, x, b] and expected a, b: a is found at 0 so at = 0, then b is found at 1
            // in [x, b] so at = 2.
            int next = calls.subList(at + 1, calls.size()).indexOf(call);
            assertTrue(call + " in order in " + calls, next >= 0);
            at += next + 1;
        }
    }

    protected static List<String> engineCalls() {
        return Cocos2dxEngine.calls();
    }
}
