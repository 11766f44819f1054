/*
 * Checks that the Share plugin's shareUrl starts a plain-text send of the URL and that shareImage
 * is treated as unknown.
 */
package com.taldevik.acecasino;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharePluginTest extends MainTestBase
{
    @Test
    public void shareUrlStartsTextShareAndOtherActionsAreInvalid() {
        startLoggedIn();
        // Clears activities started earlier, so the next started activity can only be the share
        // intent.
        shadowOf(main).clearNextStartedActivities();
        String answer = action("Share", "shareUrl", "[\"https://casino.example/gift/42\"]");
        assertTrue(answer, answer.startsWith("1 "));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://casino.example/gift/42", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", share.getType());

        assertEquals("4 \"shareImage\"", action("Share", "shareImage", "[\"x\"]"));
        // The invalid action answers code 4 and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
