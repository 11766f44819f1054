/*
 * Exercises the script bridge after a logged-in start. Action calls answer "status data" through
 * the callback path, while function calls return a value or null. A few direct calls check
 * CallbackContext and PluginUtil.stringToValidJson. The last test covers NativeBitmap: replacing a
 * frame must change later reads of both that frame and a rectangle over the strip.
 */
package com.taldevik.acecasino;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.taldevik.acecasino.nativelib.NativeBitmap;
import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.PluginUtil;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** PluginUtil and CallbackContext as the engine meets them, after Main has logged in. */
public class BridgeTest extends MainTestBase
{
    @Test
    public void actionFailuresReachTheEngineWithTheirStatus() {
        startLoggedIn();
        // Statuses here are 3 for an empty or unknown plugin, 4 for an empty or unknown action,
        // and 6 for options that fail to parse. The data is a fixed message when a name is empty,
        // otherwise the bad name or the raw options.
        assertEquals("3 \"Invalid plugin\"", action("", "getLoadData", "{}"));
        assertEquals("4 \"Invalid command\"", action("Loader", "", "{}"));
        assertEquals("3 \"Nope\"", action("Nope", "getLoadData", "{}"));
        assertEquals("6 \"{bad\"", action("Loader", "getLoadData", "{bad"));
        // A JSONException inside the plugin is reported the same way, with the raw options.
        assertEquals("6 \"{}\"", action("General", "dispatchNative", "{}"));
        // The plugin's own answer for an unknown action.
        assertEquals("4 \"nope\"", action("Loader", "nope", "{}"));
    }

    @Test
    public void functionFailuresAnswerNull() {
        startLoggedIn();
        // Every failure that an action reports by status comes back from a function call as plain
        // null, with no reason.
        assertNotNull(function("Loader", "getServerData", "{}"));
        assertNull(function("", "getServerData", "{}"));
        assertNull(function("Loader", "", "{}"));
        assertNull(function("Nope", "getServerData", "{}"));
        assertNull(function("Loader", "getServerData", "{bad"));
    }

    @Test
    public void callbackFormsReachTheEngine() throws Exception {
        startLoggedIn();
        // Options may be a JSON array as well as an object.
        assertEquals("1 \"Ok\"", action("PushNotification", "setReadyForPushNotifications", "[true]"));
        // No push pending (the first read takes any left by another start): success((String) null).
        action("PushNotification", "getPushNotification", "null");
        assertEquals("1 null", action("PushNotification", "getPushNotification", "null"));
        String loadData = action("Loader", "getLoadData", "{}");
        assertTrue(loadData, loadData.startsWith("1 {"));
        assertEquals("slotzilla", new JSONObject(loadData.substring(2)).getString("appUrlComponent"));
        // An unknown CameraPhotoAlbum action answers status 2, not the 4 that Loader uses, so the
        // status for the same fault depends on the plugin.
        assertEquals("2 \"Invalid Action\"", action("CameraPhotoAlbum", "nope", "{}"));
        // No plugin in use sends error() without a message.
        new CallbackContext(main, "bare").error();
        assertTrue(engineGot("pluginResult bare 2 \"Error\""));
        // Strings handed to the engine as JSON text, control characters included.
        String json = PluginUtil.stringToValidJson("a\"b\\c\nd\te");
        // No raw character below 0x20 may remain, so the newline and tab must come out escaped.
        assertFalse(json, json.matches("(?s).*[\\x00-\\x1f].*"));
        // Parsing the text back as a JSON value must restore the original string exactly, quote
        // and backslash included.
        assertEquals("a\"b\\c\nd\te", new JSONTokener(json).nextValue());
    }

    @Test
    public void aStoredBitmapFrameIsReadAgainInPlaceOfTheCachedCopy() {
        // The rectangle 0,0 to 2,1 covers frame 0's pixel at its origin, so both kinds of read
        // must change colour together.
        NativeBitmap strip = new NativeBitmap(2, 1, 2);
        strip.setBitmapFrame(0, filled(Color.RED));
        Bitmap frame = strip.getBitmapFrame(0);
        Bitmap whole = strip.getBitmapRect(new Rect(0, 0, 2, 1));
        assertEquals(Color.RED, frame.getPixel(0, 0));
        assertEquals(Color.RED, whole.getPixel(0, 0));
        // Storing a new frame must drop any cached copy; otherwise the red bitmaps read earlier
        // would be returned again.
        strip.setBitmapFrame(0, filled(Color.BLUE));
        assertEquals(Color.BLUE, strip.getBitmapFrame(0).getPixel(0, 0));
        assertEquals(Color.BLUE, strip.getBitmapRect(new Rect(0, 0, 2, 1)).getPixel(0, 0));
        strip.release();
    }

    /**
     * A 1x1 bitmap of one colour is enough for the pixel 0,0 comparisons.
     */
    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
