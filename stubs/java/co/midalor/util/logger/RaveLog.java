package co.midalor.util.logger;

import android.util.Log;

/** Stand-in for the co.midalor SDK's RaveLog (the SDK is not in this build): writes to the Android log. */
public final class RaveLog
{
    private RaveLog() {}

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
