/*
 * Tests what the Loader plugin hands the scripts. getLoadData answers the combo id, server host
 * and app path, plus a loadData object built from the login answer and Main's admin parameters.
 * When the login names no launch, the action defaults to launchLobby with no data. The admin
 * parameters are read on each call, so changing them between calls changes the next answer.
 */
package com.taldevik.acecasino;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoaderPluginTest extends MainTestBase
{
    private JSONObject loadData() throws Exception {
        String result = action("Loader", "getLoadData", "{}");
        // Fails here on any status other than 1, before the prefix is cut off.
        assertTrue(result, result.startsWith("1 "));
        return new JSONObject(result.substring(2));
    }

    @Test
    public void getLoadDataAnswersTheLoginsLaunch() throws Exception {
        server.setLoginExtras(new JSONObject().put("launchAction", "launchSlot").put("launchData", new JSONObject().put("slot", 7)));
        startLoggedIn();
        JSONObject reply = loadData();
        // The combo id has three dot-separated parts and begins with 1000, as in "1000.1.s2".
        String[] combo = reply.getString("comboID").split("\\.");
        assertEquals("1000", combo[0]);
        assertEquals(3, combo.length);
        assertEquals("game-server.example", reply.getString("serverUrl"));
        assertEquals("slotzilla", reply.getString("appUrlComponent"));
        JSONObject load = reply.getJSONObject("loadData");
        assertEquals("slotzilla", load.getString("shortGameType"));
        assertEquals("20.1.4", load.getString("appVersion"));
        assertEquals("launchSlot", load.getString("action"));
        assertEquals(7, load.getJSONObject("data").getInt("slot"));
        assertFalse(load.getBoolean("showDebugVersionInfo"));
        assertEquals(0, load.getJSONObject("options").length());
    }

    @Test
    public void adminOptionsPassWholeAndOnlyAsAnObject() throws Exception {
        startLoggedIn();
        // Changing mAdminParams after login still takes effect, because getLoadData reads it on
        // each call.
        main.mAdminParams.put("debugInfo", true).put("use1xAssets", true).put("options", new JSONObject().put("fast", 1));
        JSONObject load = loadData().getJSONObject("loadData");
        assertTrue(load.getBoolean("showDebugVersionInfo"));
        assertTrue(load.getBoolean("use1xAssets"));
        assertEquals(1, load.getJSONObject("options").getInt("fast"));
        assertEquals("launchLobby", load.getString("action"));
        assertFalse(load.has("data"));

        // A non-object options value is replaced by an empty object.
        main.mAdminParams.put("options", "fast");
        assertEquals(0, loadData().getJSONObject("loadData").getJSONObject("options").length());
    }

    @Test
    public void functionsUpdateTheComboAndAnswerTheRemoteConfig() throws Exception {
        startLoggedIn();
        // updateComboID takes a JSON string, quotes included, and getLoadData answers the new id
        // afterwards.
        function("Loader", "updateComboID", "\"1000.1.s2\"");
        assertEquals("1000.1.s2", loadData().getString("comboID"));
        assertEquals("game-server.example", new JSONObject(function("Loader", "getServerData", "{}")).getString("host"));
        // getLoad exists only as a function, so running it as an action answers status 4.
        assertEquals("4 \"getLoad\"", action("Loader", "getLoad", "{}"));
    }
}
