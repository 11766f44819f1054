/*
 * Covers the General plugin on a logged-in Main: tracking switches, back and exit handling,
 * dispatchNative actions, the loading screen, the no-internet dialog and view focus. dispatch
 * wraps one {action, data} pair in a JSON array for dispatchNative. loadData reads what the Loader
 * plugin will hand the scripts after a restart. Several tests use callsInOrder, so the relative
 * order of cleanup, restart, render and runScript is part of what is pinned.
 */
package com.taldevik.acecasino;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GeneralUtilsPluginTest extends MainTestBase
{
    private static final String OK = "1 \"Ok\"";

    private static JSONObject pair(String action, Object data) throws Exception {
        return new JSONObject().put("action", action).put("data", data);
    }

    private String dispatch(String action, Object data) throws Exception {
        // dispatchNative takes an array of pairs; this helper always sends exactly one.
        return action("General", "dispatchNative", new JSONArray().put(pair(action, data)).toString());
    }

    private JSONObject loadData() throws Exception {
        // substring(2) strips the "1 " status prefix, so this assumes getLoadData succeeded.
        return new JSONObject(action("Loader", "getLoadData", "{}").substring(2)).getJSONObject("loadData");
    }

    @Test
    public void stopAndStartTrackingReachEverySdk() {
        startLoggedIn();
        Calls.take();
        assertEquals(OK, action("General", "stopTracking", "{}"));
        // One stop call fans out to every SDK in this fixed order; list equality fails on any
        // reordering or extra call.
        assertEquals(Arrays.asList("AppsFlyerLib.stop true", "FirebaseAnalytics.setAnalyticsCollectionEnabled false",
                "FirebaseCrashlytics.setCrashlyticsCollectionEnabled false", "IronSource.setConsent false",
                "IronSource.setMetaData do_not_sell true", "FacebookSdk.setLimitEventAndDataUsage true"), Calls.take());
        assertEquals(OK, action("General", "startTracking", "{}"));
        assertEquals(Arrays.asList("AppsFlyerLib.stop false", "FirebaseAnalytics.setAnalyticsCollectionEnabled true",
                "FirebaseCrashlytics.setCrashlyticsCollectionEnabled true", "IronSource.setConsent true",
                "IronSource.setMetaData do_not_sell false", "FacebookSdk.setLimitEventAndDataUsage false"), Calls.take());
    }

    @Test
    public void onBackWarnsFirstThenLeaves() {
        startLoggedIn();
        // The first back press only shows the toast and leaves the activity running; the second
        // call finishes it.
        assertEquals(OK, action("General", "onBack", "{}"));
        assertEquals("Press 'Back' again to exit...", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        action("General", "onBack", "{}");
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitApplicationFinishesTheTask() {
        startLoggedIn();
        assertEquals(OK, action("General", "exitApplication", "{}"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void submitFetchesTheAlertsAndActsOnThem() throws Exception {
        startLoggedIn();
        // The alerts queued here are what the submit URL's GET answers with.
        server.queueAlert(new JSONObject().put("type", "performAction").put("action", "openURL").put("data", "https://example.org/a"));
        server.queueAlert(new JSONObject().put("type", "message").put("title", "T").put("text", "Hi"));
        assertEquals(OK, dispatch("submit", new JSONObject().put("url", "https://game-server.example/slotzilla/submit/9")));
        assertTrue(engineGot("performAction genericMessage "));
        assertTrue(server.requests().contains("GET game-server.example /slotzilla/submit/9 "));
        callsInOrder("openURL https://example.org/a");
        for (String call : engineCalls())
            if (call.startsWith("performAction genericMessage ")) {
                // 29 is the length of "performAction genericMessage ", so the rest is the alert
                // JSON, whose text field arrives renamed to message.
                JSONObject alert = new JSONObject(call.substring(29));
                assertEquals("Hi", alert.getString("message"));
                assertEquals("T", alert.getString("title"));
                assertFalse(alert.has("text"));
            }
    }

    @Test
    public void restartAppRestartsRendersAndLogsInAgain() throws Exception {
        startLoggedIn();
        Cocos2dxEngine.take();
        assertEquals(OK, dispatch("restartApp", ""));
        assertTrue(engineGot("runScript "));
        // Cleanup must come before the engine restart, and rendering before main.js runs again.
        callsInOrder("performAction cleanupToHide null", "restartCocos", "render", "runScript " + main.getFilesDir() + "/SAResources/main.js");
        int logins = 0;
        for (String request : server.requests()) if (request.startsWith("POST game-server.example /slotzilla/characters/tryLogin/")) logins++;
        // One login at startup plus one from the restart; unlike launching SAKit as a scene,
        // restartApp logs in again.
        assertEquals(2, logins);
    }

    @Test
    public void exitAppRunsMultipleActionsInOrderNestedToo() throws Exception {
        startLoggedIn();
        // Each pair is itself a JSON string inside the array, and a multipleAction's data is the
        // string of such an array; two levels check that nesting is followed.
        JSONArray inner = new JSONArray().put(pair("openURL", "https://example.org/b").toString());
        JSONArray outer = new JSONArray().put(pair("openURL", "https://example.org/a").toString()).put(pair("multipleAction", inner.toString()).toString());
        assertEquals(OK, action("General", "exitApp", new JSONArray().put(pair("multipleAction", outer.toString())).toString()));
        // The actions run asynchronously, so settling comes before the order check.
        Cocos2dxScripts.settle(50);
        callsInOrder("openURL https://example.org/a", "openURL https://example.org/b");
        // A pair whose action is not a string answers status 6, echoing the original options as a
        // JSON string.
        assertEquals("6 \"[{\\\"action\\\":1}]\"", action("General", "dispatchNative", "[{\"action\":1}]"));
    }

    @Test
    public void clearDeviceCacheRemovesTheBundle() throws Exception {
        startLoggedIn();
        File script = new File(main.getFilesDir(), "SAResources/main.js");
        assertTrue(script.exists());
        // createNewFile returns false if the file already exists, so this also asserts it was
        // absent.
        assertTrue(new File(main.getCacheDir(), "x").createNewFile());
        // Clearing removes the downloaded SAResources bundle under files as well as the cache
        // directory's contents.
        assertEquals(OK, dispatch("clearDeviceCache", ""));
        assertFalse(script.exists());
        assertFalse(new File(main.getCacheDir(), "x").exists());
    }

    @Test
    public void sakitActionWithoutSceneGoesToTheScripts() throws Exception {
        startLoggedIn();
        // Without asScene in its data, the action goes straight to the scripts as performAction
        // with that data, and the engine is not restarted.
        assertEquals(OK, dispatch("performActionSAKit", new JSONObject().put("action", "showPopup").put("data", new JSONObject().put("id", 3))));
        assertTrue(engineGot("performAction showPopup {\"id\":3}"));
        assertFalse(engineCalls().contains("restartCocos"));
    }

    @Test
    public void sakitActionAsSceneRestartsAndRelaunchesWithoutLogin() throws Exception {
        startLoggedIn();
        Cocos2dxEngine.take();
        // Counting requests first isolates the ones the launch causes.
        int requests = server.requests().size();
        JSONObject data = new JSONObject().put("asScene", true).put("id", 5);
        assertEquals(OK, dispatch("launchSAKit", new JSONObject().put("action", "launchSlot").put("data", data)));
        assertTrue(engineGot("runScript "));
        callsInOrder("restartCocos", "render", "runScript " + main.getFilesDir() + "/SAResources/main.js");
        List<String> later = server.requests().subList(requests, server.requests().size());
        // Only the SAKit core bundle fetch follows; no new login is made.
        assertEquals(1, later.size());
        assertTrue(later.get(0), later.get(0).startsWith("GET game-server.example /slotzilla/assets/getLatestSAKitCoreBundle/"));
        // The launch's action and data become the load data the restarted scripts read.
        JSONObject load = loadData();
        assertEquals("launchSlot", load.getString("action"));
        assertEquals(5, load.getJSONObject("data").getInt("id"));
    }

    @Test
    public void loadingScreenProgressHideAndShow() {
        startLoggedIn();
        View root = main.getWindow().getDecorView();
        // updateProgress takes a bare number as its options.
        assertEquals(OK, action("General", "updateProgress", "40"));
        Cocos2dxScripts.settle(20);
        assertEquals(40, find(find(root, Main.LoadingScreenLayout.class), ProgressBar.class).getProgress());

        assertEquals(OK, action("General", "hideLoading", "{}"));
        // The layout is removed after a delay; idling the main looper 1100 ms is long enough here
        // for the removal to run.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(find(root, Main.LoadingScreenLayout.class));

        assertEquals(OK, action("General", "showLoading", "{}"));
        Cocos2dxScripts.settle(20);
        View shown = find(root, Main.LoadingScreenLayout.class);
        // Shown again, the loading layout has no progress bar.
        assertTrue(shown != null && find(shown, ProgressBar.class) == null);
    }

    @Test
    public void showNoInternetRetriesWithTheGivenLaunch() throws Exception {
        startLoggedIn();
        JSONObject arg = new JSONObject().put("message", "Server down").put("action", "launchShop").put("data", new JSONObject().put("k", 1));
        assertEquals(OK, action("General", "showNoInternet", arg.toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Server down", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Clearing the engine log lets callsInOrder see only the calls from the retry.
        Cocos2dxEngine.take();
        // The neutral button retries: cleanup, an engine restart, and the given action and data
        // become the load data.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(engineGot("runScript "));
        callsInOrder("performAction cleanupToHide null", "restartCocos");
        JSONObject load = loadData();
        assertEquals("launchShop", load.getString("action"));
        assertEquals(1, load.getJSONObject("data").getInt("k"));
    }

    @Test
    public void requestFocusFocusesTheEngineView() {
        startLoggedIn();
        View view = Cocos2dxGLSurfaceView.getInstance();
        View other = new View(main);
        // Another view takes focus first, so the test shows that requestFocus moves it back; the
        // move is posted, hence the settle.
        other.setFocusable(true);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(other);
        assertTrue(other.requestFocus());
        assertFalse(view.isFocused());
        assertNull(function("General", "requestFocus", "{}"));
        Cocos2dxScripts.settle(20);
        assertTrue(view.isFocused());
    }
}
