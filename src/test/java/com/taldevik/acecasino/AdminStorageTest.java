package com.taldevik.acecasino;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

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
    private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    private static <T extends View> T labelled(Activity screen, Class<T> type, String label) {
        for (T view : all(screen.getWindow().getDecorView(), type, new ArrayList<>()))
            if (label.contentEquals(((TextView) view).getText()) || label.contentEquals(String.valueOf(((TextView) view).getHint()))) return view;
        return null;
    }

    @Test
    public void choicesAreSavedAndShownAgain() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()); // as Firebase's init provider does at process start
        Activity first = Robolectric.buildActivity(AdminScreenActivity.class).setup().get();
        assertNull(Storage.getAdminToggleValues(first));
        Spinner server = all(first.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0);
        assertEquals(1, server.getSelectedItemPosition());
        server.setSelection(0);
        labelled(first, CheckBox.class, "Debug info").setChecked(true);
        labelled(first, CheckBox.class, "Use 1x assets").setChecked(true);
        labelled(first, EditText.class, "Scratch pad").setText("reels");
        labelled(first, Button.class, "Start").performClick();
        assertTrue(first.isFinishing());
        assertEquals("false,true,false,true,", PreferenceManager.getDefaultSharedPreferences(first).getString("ADMIN_TOGGLE_VALUES", null));
        assertArrayEquals(new boolean[] { false, true, false, true }, shadowOf(first).getResultIntent().getBooleanArrayExtra("SA_BOOLEAN_OPTIONS_ARRAY"));

        Activity again = Robolectric.buildActivity(AdminScreenActivity.class).setup().get();
        assertEquals(0, all(again.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).getSelectedItemPosition());
        assertTrue(labelled(again, CheckBox.class, "Debug info").isChecked());
        assertFalse(labelled(again, CheckBox.class, "Lock bundle").isChecked());
        assertTrue(labelled(again, CheckBox.class, "Use 1x assets").isChecked());
        assertEquals("reels", labelled(again, EditText.class, "Scratch pad").getText().toString());
    }
}
