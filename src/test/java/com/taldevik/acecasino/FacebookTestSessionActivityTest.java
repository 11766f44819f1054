/*
 * Walks the session screen through its four buttons in one fixed sequence, reading its status line
 * after each tap. The screen keeps two tokens: the current AccessToken that a normal login sets,
 * and a stored special token read back through getSpecialFacebookToken. Each step depends on what
 * the earlier taps left behind, so the order of taps is itself under test. It runs under the plain
 * Robolectric runner, so no Main or game server is started.
 */
package com.taldevik.acecasino;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.sdk.test.FacebookTestSessionActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookTestSessionActivityTest
{
    @Test
    public void sessionButtonsLogInMoveTokenAndClear() {
        // AccessToken is static and may still hold another test's token; clearing it and the call
        // log makes the first status "No Session Found".
        AccessToken.setCurrentAccessToken(null);
        Calls.take();
        FacebookTestSessionActivity screen = Robolectric.buildActivity(FacebookTestSessionActivity.class).setup().get();
        // The status line is the first child of the screen's content layout; reordering that
        // layout breaks this lookup.
        TextView status = (TextView) layout(screen).getChildAt(0);
        assertEquals("No Session Found", status.getText().toString());

        tap(screen, "Create Normal Session");
        assertTrue(Calls.all().contains("LoginManager.logInWithReadPermissions [public_profile]"));
        assertEquals("Default Session Exists", status.getText().toString());
        String token = AccessToken.getCurrentAccessToken().getToken();

        // A cancelled special login still moves the token present at that point into storage.
        CallbackManager.cancelNextResultForTest();
        tap(screen, "Create Special Session");
        assertEquals("Special Session Exists", status.getText().toString());
        assertEquals(token, FacebookTestSessionActivity.getSpecialFacebookToken(screen));
        assertNull(AccessToken.getCurrentAccessToken());

        // A fresh normal login beside the stored special token gives the combined status.
        tap(screen, "Create Normal Session");
        assertEquals("Special and Default Session Exists", status.getText().toString());

        tap(screen, "Clear Session");
        assertEquals("No Session Found", status.getText().toString());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(FacebookTestSessionActivity.getSpecialFacebookToken(screen));
    }

    /**
     * Click handlers post work to the main looper; idling it lets the status text change before
     * the next assertion.
     */
    private static void tap(FacebookTestSessionActivity screen, String label) {
        MainTestBase.labelled(screen, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewGroup layout(FacebookTestSessionActivity screen) {
        // The first child of android.R.id.content is the view the activity set as its content.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }
}
