/*
 * Drives the admin screen through its widgets, starts the engine from it, and then checks three
 * outcomes. First main.js ran. Then the login request went to the local host and no bundle was
 * fetched. Last, the getLoadData answer carries each chosen option.
 */
package com.taldevik.acecasino;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The admin build: the admin screen opens first and its options reach the login and getLoadData. */
public class AdminScreenTest extends MainTestBase
{
    @Test
    public void adminOptionsReachLoginAndLoadData() throws Exception {
        AdminScreenActivity screen = openAdminScreen();
        find(screen.getWindow().getDecorView(), Spinner.class).setSelection(0); // "Local": localhost
        // The effect of Lock bundle is checked as a missing bundle request; the other two ticks
        // show up as flags in loadData.
        for (String label : new String[] { "Debug info", "Lock bundle", "Use 1x assets" }) ((CheckBox) labelled(screen, label)).setChecked(true);
        ((EditText) labelled(screen, "JSON options")).setText("{\"zoom\":2}");
        ((EditText) labelled(screen, "Scratch pad")).setText("reelsBed");
        startFrom(screen);

        assertTrue("main.js run", engineGot("runScript "));
        // The whole request list is the failure message, so a wrong host shows up in the test
        // output.
        assertTrue(server.requests().toString(), server.requests().stream().anyMatch(r -> r.startsWith("POST localhost /slotzilla/characters/tryLogin/new.")));
        assertFalse("bundle locked", server.requests().stream().anyMatch(r -> r.contains("getLatestSAKitCoreBundle")));

        String reply = action("Loader", "getLoadData", "{}");
        // Action replies are "status data"; dropping the first two characters (status 1 and a
        // space) leaves the JSON payload.
        JSONObject loadData = new JSONObject(reply.substring(2)).getJSONObject("loadData");
        assertTrue(loadData.getBoolean("showDebugVersionInfo"));
        assertTrue(loadData.getBoolean("use1xAssets"));
        assertEquals(2, loadData.getJSONObject("options").getInt("zoom"));
        // Scratch-pad text turns the start into a test-view run: action runTestView with the text
        // as data.testBedName.
        assertEquals("runTestView", loadData.getString("action"));
        assertEquals("reelsBed", loadData.getJSONObject("data").getString("testBedName"));
    }

}
