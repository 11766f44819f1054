/*
 * Runs the admin screen twice in one Robolectric test to prove its choices survive. The first run
 * starts with nothing stored, changes the server, two boxes and the scratch pad, and presses
 * Start. The second run must show every one of those choices again. The flags are stored as a
 * comma-terminated list of booleans in the default shared preferences, and the same flags also go
 * back in the result intent.
 */
package com.taldevik.acecasino;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin screen keeps its choices through Storage. */
@RunWith(RobolectricTestRunner.class)
public class AdminStorageTest
{
    @Test
    public void choicesAreSavedAndShownAgain() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()); // as Firebase's init provider does at process start
        Activity first = Robolectric.buildActivity(AdminScreenActivity.class).setup().get();
        // With nothing stored, Storage answers null; the screen then shows its defaults, such as
        // server position 1.
        assertNull(Storage.getAdminToggleValues(first));
        Spinner server = MainTestBase.find(first.getWindow().getDecorView(), Spinner.class);
        assertEquals(1, server.getSelectedItemPosition());
        // Position 0 differs from the default 1, so the second run proves that the server choice
        // was stored rather than defaulted.
        server.setSelection(0);
        ((CheckBox) MainTestBase.labelled(first, "Debug info")).setChecked(true);
        ((CheckBox) MainTestBase.labelled(first, "Use 1x assets")).setChecked(true);
        ((EditText) MainTestBase.labelled(first, "Scratch pad")).setText("reels");
        ((Button) MainTestBase.labelled(first, "Start")).performClick();
        assertTrue(first.isFinishing());
        // Each flag is written followed by a comma, so four flags give four commas; only the two
        // ticked boxes read true.
        assertEquals("false,true,false,true,", PreferenceManager.getDefaultSharedPreferences(first).getString("ADMIN_TOGGLE_VALUES", null));
        // The result intent carries the same four flags as a boolean array, in the same order as
        // the stored string.
        assertArrayEquals(new boolean[] { false, true, false, true }, shadowOf(first).getResultIntent().getBooleanArrayExtra("SA_BOOLEAN_OPTIONS_ARRAY"));

        // A new activity instance must rebuild its widgets from Storage alone, the scratch-pad
        // text included.
        Activity again = Robolectric.buildActivity(AdminScreenActivity.class).setup().get();
        assertEquals(0, MainTestBase.find(again.getWindow().getDecorView(), Spinner.class).getSelectedItemPosition());
        assertTrue(((CheckBox) MainTestBase.labelled(again, "Debug info")).isChecked());
        assertFalse(((CheckBox) MainTestBase.labelled(again, "Lock bundle")).isChecked());
        assertTrue(((CheckBox) MainTestBase.labelled(again, "Use 1x assets")).isChecked());
        assertEquals("reels", ((EditText) MainTestBase.labelled(again, "Scratch pad")).getText().toString());
    }
}
