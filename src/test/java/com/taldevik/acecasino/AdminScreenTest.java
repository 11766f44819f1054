package com.taldevik.acecasino;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin build: the admin screen opens first and its options reach the login and getLoadData. */
public class AdminScreenTest extends MainTestBase
{
    private final String admin = System.getProperty("acecasino.admin");

    @After public void clearAdmin() {
        if (admin == null) System.clearProperty("acecasino.admin");
        else System.setProperty("acecasino.admin", admin);
    }

    @Test
    public void adminOptionsReachLoginAndLoadData() throws Exception {
        System.setProperty("acecasino.admin", "true");
        start(null);
        Cocos2dxScripts.settle(100);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(AdminScreenActivity.class, intent).setup().get();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup layout = (ViewGroup) scroll.getChildAt(0);
        ((Spinner) layout.getChildAt(0)).setSelection(0); // "Local": localhost
        for (String label : new String[] { "Debug info", "Lock bundle", "Use 1x assets" }) ((CheckBox) child(layout, label)).setChecked(true);
        ((EditText) child(layout, "JSON options")).setText("{\"zoom\":2}");
        ((EditText) child(layout, "Scratch pad")).setText("reelsBed");
        child(layout, "Start").performClick();
        shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertTrue("main.js run", engineGot("runScript "));
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.startsWith("POST localhost /slotzilla/characters/tryLogin/new.")));
        assertFalse("bundle locked", server.requests().stream().anyMatch(r -> r.contains("getLatestSAKitCoreBundle")));

        String reply = action("Loader", "getLoadData", "{}");
        JSONObject loadData = new JSONObject(reply.substring(2)).getJSONObject("loadData");
        assertTrue(loadData.getBoolean("showDebugVersionInfo"));
        assertTrue(loadData.getBoolean("use1xAssets"));
        assertEquals(2, loadData.getJSONObject("options").getInt("zoom"));
        assertEquals("runTestView", loadData.getString("action"));
        assertEquals("reelsBed", loadData.getJSONObject("data").getString("testBedName"));
    }

    /** The view whose text or hint is label. */
    private static View child(ViewGroup layout, String label) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof TextView && (label.equals(((TextView) view).getText().toString())
                    || label.equals(String.valueOf(((TextView) view).getHint())))) return view;
        }
        throw new AssertionError("no " + label);
    }
}
