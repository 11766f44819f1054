/*
 * Checks the stored-value bridge the scripts use: fixed device keys are answered as JSON built
 * from the device, build and preferences at every read and cannot be overwritten, while any other
 * key is kept raw in Main's own preferences. Build fields are changed after start, and the model
 * key picks the change up.
 */
package com.taldevik.acecasino;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import static org.cocos2dx.lib.Cocos2dxScripts.storedGet;
import static org.cocos2dx.lib.Cocos2dxScripts.storedSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * 360x640 dp at xhdpi gives 720x1280 px, 320 dpi and density 2.0, and the locale is fr_FR.
 */
@Config(qualifiers = "fr-rFR-w360dp-h640dp-xhdpi")
public class StoredValueTest extends MainTestBase
{
    @Test
    public void getAnswersEveryDeviceKey() throws Exception {
        startLoggedIn();
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme X1");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setSupportedAbis(new String[] { "arm64-v8a", "armeabi-v7a" });
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("\"Android\"", storedGet("device"));
        assertEquals("\"20.1.4\"", storedGet("appVersion"));
        assertEquals("\"Acme X1\"", storedGet("model"));
        ShadowBuild.setModel("X2");
        // The manufacturer is prefixed only when the model lacks it: "Acme X1" stays as it is,
        // while "X2" becomes "Acme X2".
        assertEquals("\"Acme X2\"", storedGet("model"));
        assertEquals("\"Android Cocos 15\"", storedGet("osVersion"));
        assertEquals("\"fr_FR\"", storedGet("locale"));
        // language is the three-letter code.
        assertEquals("\"fra\"", storedGet("language"));
        assertEquals("\"Android\"", storedGet("platform"));
        assertEquals("\"a1b2c3\"", storedGet("androidID"));
        // The referrer falls back to "null_referrer" until the AceCasino preferences hold one.
        assertEquals("\"null_referrer\"", storedGet("referrer"));
        main.getSharedPreferences("AceCasino", Context.MODE_PRIVATE).edit().putString("referrer", "utm_source=ad").commit();
        assertEquals("\"utm_source=ad\"", storedGet("referrer"));
        assertEquals("{\"xdpi\":320,\"ydpi\":320,\"width\":720,\"height\":1280}", storedGet("displayMetrics"));
        assertEquals("\"google\"", storedGet("marketSource"));
        assertEquals("\"2.0\"", storedGet("winDensity"));
        // memoryInUse is a JSON number above zero.
        assertTrue(Long.parseLong(new org.json.JSONTokener(storedGet("memoryInUse")).nextValue().toString()) > 0);
        // architecture is the first supported ABI.
        assertEquals("\"arm64-v8a\"", storedGet("architecture"));
    }

    @Test
    public void otherKeysAreKeptRawInTheActivityPreferences() throws Exception {
        startLoggedIn();
        // A missing key reads as an empty string, which is not JSON.
        assertEquals("", storedGet("lastGame"));
        storedSet("lastGame", "{\"slot\":4}");
        assertEquals(4, new JSONObject(storedGet("lastGame")).getInt("slot"));
        // The value is stored raw, exactly as given.
        assertEquals("{\"slot\":4}", main.getPreferences(Context.MODE_PRIVATE).getString("lastGame", null));
        storedSet("lastGame", "");
        // Storing an empty string removes the key instead of keeping it.
        assertFalse(main.getPreferences(Context.MODE_PRIVATE).contains("lastGame"));
        assertEquals("", storedGet("lastGame"));
        storedSet("device", "\"iOS\"");
        // Device keys ignore storedSet and keep their computed value.
        assertEquals("\"Android\"", storedGet("device"));
    }
}
