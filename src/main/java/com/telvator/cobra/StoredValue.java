/*
 * Answers key lookups with JSON text for the native side: fixed values, device facts and display
 * metrics for reserved keys, and this activity's preferences for any other key. set writes or
 * removes those preferences. Both rely on a constructor having already stored the static instance
 * and its activity source.
 */
package com.telvator.cobra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredValue
{
    private static StoredValue instance = null;

    public interface ActivityInterface
    {
        Activity get();
    }


    private ActivityInterface activity;

    /**
     * The latest instance wins; each static method goes through it and fails with
     * NullPointerException if none exists.
     */
    public StoredValue(ActivityInterface activity)
    {
        instance = this;
        this.activity = activity;
    }

    static void set(String key, String value)
    {

        // getPreferences uses a file private to that activity, separate from the "AceCasino" file
        // read by getReferrer.
        SharedPreferences preferences = instance.activity.get().getPreferences(Context.MODE_PRIVATE);

        // Null or empty values delete the key, so get later returns an empty raw string for it.
        if (value == null || value.isEmpty())
        {
            preferences.edit().remove(key).apply();
            return;
        }

        preferences.edit().putString(key, value).apply();
    }


    static String get(String key)
    {
        String result = null;
        // Display metrics and stored preferences are returned as-is, without quoting
        String rawResult = null;

        if (key.equals("device"))
        {
            result = "Android";
        }
        else if (key.equals("appVersion"))
        {
            result = "20.1.4";
        }
        else if (key.equals("model"))
        {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the maker: maker Maker with model Maker Z1 gives Maker Z1, and with
            // model Z1 gives Maker Z1.
            if (model.startsWith(manufacturer))
                result = model;
            else
                result = manufacturer + " " + model;
        }
        else if (key.equals("osVersion"))
        {
            result = "Android Cocos " + Build.VERSION.RELEASE;
        }
        else if (key.equals("locale"))
        {
            result = Locale.getDefault().toString();
        }
        else if (key.equals("language"))
        {
            result = Locale.getDefault().getISO3Language();
        }
        else if (key.equals("platform"))
        {
            result = "Android";
        }
        else if (key.equals("androidID"))
        {
            result = Settings.Secure.getString(instance.activity.get().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        else if (key.equals("referrer"))
        {
            result = getReferrer();
        }
        else if (key.equals("displayMetrics"))
        {
            rawResult = getDisplayMetrics();
        }
        else if (key.equals("marketSource"))
        {
            result = "google";
        }
        else if (key.equals("winDensity"))
        {
            result = String.valueOf(instance.activity.get().getResources().getDisplayMetrics().density);
        }
        else if (key.equals("memoryInUse"))
        {
            result = String.valueOf(memoryInUse());
        }
        else if (key.equals("architecture"))
        {
            // Index 0 is the device's most preferred ABI.
            result = Build.SUPPORTED_ABIS[0];
        }
        else
        {
            SharedPreferences preferences = instance.activity.get().getPreferences(Context.MODE_PRIVATE);
            // A missing key yields an empty string returned without quotes, unlike a null result
            // below, which becomes the quoted empty string.
            rawResult = preferences.getString(key, "");
        }

        // A null rawResult from a failed display-metrics build falls through and becomes the
        // quoted empty string.
        if (rawResult != null)
        {
            return rawResult;
        }

        if (result == null)
        {
            result = "";
        }

        // For example, Android becomes "Android" with the quotes included, and any embedded quotes
        // are escaped.
        return JSONObject.quote(result);
    }

    private static String getReferrer()
    {
        // Reads a separate named preferences file, not the per-activity preferences used by set
        // and get; the default is returned when no referrer was stored.
        SharedPreferences referrerPreferences = instance.activity.get().getSharedPreferences("AceCasino", Context.MODE_PRIVATE);
        return referrerPreferences.getString("referrer", "null_referrer");
    }

    private static String getDisplayMetrics()
    {
        JSONObject result = new JSONObject();

        DisplayMetrics displayMetrics = instance.activity.get().getResources().getDisplayMetrics();

        try
        {
            // Math.floor drops the fractional part, so 403.4 dpi becomes 403. put throws
            // JSONException for NaN or infinite values, hence the catch.
            result.put("xdpi",   Math.floor(displayMetrics.xdpi));
            result.put("ydpi",   Math.floor(displayMetrics.ydpi));
            result.put("width",  Math.floor(displayMetrics.widthPixels));
            result.put("height", Math.floor(displayMetrics.heightPixels));
        }
        catch(JSONException exception)
        {
            return null;
        }

        return result.toString();
    }

    private static long memoryInUse()
    {
        Runtime runtime = Runtime.getRuntime();

        // Java heap bytes in use (total minus free) plus native heap bytes allocated.
        return (runtime.totalMemory() - runtime.freeMemory()) + Debug.getNativeHeapAllocatedSize();
    }
}
