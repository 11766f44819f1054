/*
 * Tests the Google Play Services plugin for sign-in, player details, achievements and sign-out on
 * a logged-in Main. On a fresh start the silent sign-in at resume fails, and the engine is told it
 * is disconnected. Signing in caches a player id and display name and restarts the billing
 * connection. Achievements need both an award-name-to-key map set by "initalize" and a signed-in
 * player. Sign-out only goes through once the user confirms a dialog, and then sends them to the
 * device's account sync settings.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.games.AchievementsClient;

import org.cocos2dx.lib.Cocos2dxEngine;
import org.cocos2dx.lib.Cocos2dxScripts;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GooglePlayServicesPluginTest extends MainTestBase
{
    private static final String GP = "GooglePlayServices";

    @Test
    public void signInCachesPlayerAndRestartsPurchasing() {
        startLoggedIn();
        // The silent sign-in on resume finds no authentication on a fresh install.
        assertTrue(engineGot("performAction onGooglePlayDisconnect null"));
        // Functions answer JSON text, so booleans and null arrive as the strings "true" and
        // "null"; isSignedIn answers null data while signed out.
        assertEquals("true", function(GP, "signedOut", "{}"));
        assertEquals("null", function(GP, "playerId", "{}"));
        assertEquals("1 null", action(GP, "isSignedIn", "[]"));

        Calls.take();
        assertEquals("1 \"Ok\"", action(GP, "signIn", "[]"));
        assertTrue(sdkGot("GamesSignInClient.signIn"));
        assertTrue("purchasing restarted", sdkGot("BillingClient.startConnection"));
        String playerId = function(GP, "playerId", "{}");
        assertTrue(playerId, playerId.matches("\"g\\d{19}\""));
        // playerId still carries its JSON quotes, so length-5 to length-1 takes its last four
        // digits, e.g. "g0000000000000012345" gives "Player 2345".
        String name = "Player " + playerId.substring(playerId.length() - 5, playerId.length() - 1);
        assertEquals("\"" + name + "\"", function(GP, "displayName", "{}"));
        assertEquals("false", function(GP, "signedOut", "{}"));
        assertEquals("1 \"" + name + "\"", action(GP, "isSignedIn", "[]"));

        // An unknown action answers status 4 with its name, and an unknown function answers null.
        assertEquals("4 \"signUp\"", action(GP, "signUp", "[]"));
        assertNull(function(GP, "score", "{}"));
    }

    @Test
    public void achievementsNeedPlayerAndMappedName() {
        startLoggedIn();
        // Each entry maps award_name to google_key; an entry without google_key fails the whole
        // call with status 2.
        assertEquals("1 \"Ok\"", action(GP, "initalize", "[{\"award_name\":\"Big Win\",\"google_key\":\"CgkIbig\"}]"));
        String bad = action(GP, "initalize", "[{\"award_name\":\"Lost\"}]");
        assertTrue(bad, bad.startsWith("2 \"Failed to popuplate achievement map"));

        send("unlockAchievement", "[\"Big Win\"]");
        send("viewAchievements", "[]");
        // Before sign-in, neither unlocking nor viewing reaches the SDK or starts an activity.
        assertFalse("no player yet", Calls.all().contains("AchievementsClient.unlock CgkIbig"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        action(GP, "signIn", "[]");
        send("unlockAchievement", "[\"Big Win\"]");
        // An award name with no mapped key is dropped instead of being passed on as a key.
        send("unlockAchievement", "[\"Lost\"]");
        send("viewAchievements", "[]");
        assertTrue(Calls.all().contains("AchievementsClient.unlock CgkIbig"));
        for (String call : Calls.all()) assertFalse(call, call.startsWith("AchievementsClient.unlock Lost"));
        IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
        // The achievements intent carries the keys unlocked so far.
        assertEquals("[CgkIbig]", shown.intent.getStringArrayListExtra(AchievementsClient.EXTRA_UNLOCKED).toString());
    }

    @Test
    public void signOutDialogAndSilentSignInOnResume() {
        startLoggedIn();
        action(GP, "signIn", "[]");
        String playerId = function(GP, "playerId", "{}");

        // The negative button refuses with status 2 and keeps the player.
        assertEquals("2 \"Player cancelled\"", signOutAnswering(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(playerId, function(GP, "playerId", "{}"));

        Cocos2dxEngine.take();
        assertEquals("1 \"Ok\"", signOutAnswering(AlertDialog.BUTTON_POSITIVE));
        assertTrue(engineGot("performAction onGooglePlayDisconnect"));
        assertEquals("true", function(GP, "signedOut", "{}"));
        IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        // Confirming starts, for a result, the sync settings filtered to Google accounts.
        assertEquals(Settings.ACTION_SYNC_SETTINGS, settings.intent.getAction());
        assertEquals("com.google", settings.intent.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES)[0]);
        Calls.take();
        // Coming back from settings, even cancelled, restarts the billing connection.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue("purchasing restarted", sdkGot("BillingClient.startConnection"));

        // Back from settings still authenticated: the resume signs in silently again.
        controller.pause().resume();
        Cocos2dxScripts.settle(100);
        assertEquals(playerId, function(GP, "playerId", "{}"));
    }

    private String signOutAnswering(int button) {
        // nanoTime gives each call its own callback id, so a result from an earlier sign-out
        // cannot match.
        String id = "gp" + System.nanoTime();
        Cocos2dxScripts.action(GP, "signOut", "[]", id);
        Cocos2dxScripts.settle(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To sign-out remove Google account", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        assertTrue(Cocos2dxScripts.until("pluginResult " + id + " ", 5000));
        // The data starts after "pluginResult " (13 characters), the id and one space, hence
        // id.length() + 14.
        for (String call : engineCalls()) if (call.startsWith("pluginResult " + id + " ")) return call.substring(id.length() + 14);
        return null;
    }

    /** An action that answers nothing. */
    private void send(String act, String options) {
        // These actions answer nothing, so this only settles instead of waiting for a result.
        Cocos2dxScripts.action(GP, act, options, "none");
        Cocos2dxScripts.settle(50);
    }
}
