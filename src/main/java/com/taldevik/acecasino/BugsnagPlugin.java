/*
 * Bridges a game's script side to the Bugsnag error-reporting library. executeFunction takes a
 * command name and JSON parameters, then dispatches to Bugsnag calls, a hand-built error report,
 * or native methods. A static initialized flag, set only by init after Bugsnag.start, gates most
 * of these paths, so init must run first for them to have any effect. onLogin, recordException and
 * log are further entry points into the same client.
 */
package com.taldevik.acecasino;

import android.util.Log;

import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginUtil;
import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.BugsnagCocos2dxPlugin;
import com.bugsnag.android.Configuration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BugsnagPlugin extends NativePlugin {

    public static final String TAG = "Bugsnag";

    /**
     * Static so init can set it without an instance; nothing resets it to false.
     */
    static boolean initialized = false;

    BugsnagPlugin(Main main) {
        super(main);
    }

    @Override
    public void onLogin(JSONObject user)
    {
        // Before init has run, the login is ignored rather than passed to a client that has not
        // started.
        if(!initialized)
        {
            return;
        }
        try
        {
            // Email is passed as an empty string; missing keys become empty strings through
            // optString.
            Bugsnag.setUser(user.optString("characterID"), "", user.optString("handle"));
        }
        catch (Exception ex) {
            Log.e(TAG, "onLogin()", ex); PluginUtil.recordException(ex);
        }
    }

    @Override
    public String executeFunction(String functionName, Object params) throws JSONException
    {
        // Params are parsed again from their string form, so text that is not JSON throws
        // JSONException to the caller before any command runs.
        final JSONObject message = new JSONObject(params.toString());

        if(functionName.equals("nativeCrash")) {
            Log.e(TAG, "Triggering native Crash");
            nativeCrash();
        }
        else if(functionName.equals("setUser")) {
            if(initialized)
            {
                Bugsnag.setUser(message.optString("characterID"), message.optString("email"), message.optString("name"));
            }
        }
        else if(functionName.equals("leaveBreadcrumb"))
        {
            try
            {
                // Builds a single-entry metadata map; for example, key "level" and value "3" give
                // {level=3}, and the breadcrumb is also named "level".
                Map<String, Object> metaData = new HashMap<String, Object>() {{
                    put(message.optString("key"), message.optString("value"));
                }};

                Log.d(TAG, "leaveBreadcrumb " + message.optString("key") + "," + message.optString("value"));
                if(initialized)
                {
                    Bugsnag.leaveBreadcrumb(message.optString("key"), metaData, BreadcrumbType.LOG);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failure with leaveBreadcrumb", ex);
                recordException(ex);
            }
        }
        else if(functionName.equals("startSession"))
        {
            if(initialized)
            {
                startSession();
            }
        }
        else if(functionName.equals("pauseSession"))
        {
            if(initialized)
            {
                pauseSession();
            }
        }
        else if(functionName.equals("resumeSession"))
        {
            if(initialized)
            {
                resumeSession();
            }
        }
        else if(functionName.equals("disableNdkCrashReporting"))
        {
            if(initialized)
            {
                disableNdkCrashReporting();
            }
        }
        else if(functionName.equals("enableNdkCrashReporting"))
        {
            if(initialized)
            {
                enableNdkCrashReporting();
            }
        }
        else if (functionName.equals("anrTest")) {
            // Posts an endless loop to the UI thread, blocking it for good so the system raises an
            // Application Not Responding; this path does not check initialized.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "ANR Test");
                    while (true) {}
                }
            });
        }
        else if(functionName.equals("notify"))
        {
            try
            {
                // For example, context "Shop" and message "bad price" give the error text "Shop :
                // bad price".
                Throwable ex =  new Throwable(message.optString("context") + " : " + message.optString("message"));

                // Splits on LF or CRLF; an empty stack string still yields one empty line, which
                // has no "@" and so leaves an empty trace.
                String[] trace = message.optString("stack").split("\\r?\\n");

                if(trace.length > 0)
                {
                    StackTraceElement[] frames = new StackTraceElement[trace.length];
                    int count = 0;

                    for(int i = 0; i < trace.length; i++)
                    {
                        String[] parts = trace[i].split("@");
                        if(parts.length >= 2)
                        {
                            // a StackTraceElement needs a non-null class name, so JS frames (method@file) use "JS"
                            frames[count++] = new StackTraceElement("JS", parts[0], parts[1], 0);
                        }
                    }

                    // lines without "@" are skipped; setStackTrace rejects null elements
                    ex.setStackTrace(Arrays.copyOf(frames, count));
                }

                if(initialized)
                {
                    Bugsnag.notify(ex);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failure with notify", ex);
                recordException(ex);
            }
        }
        else
        {
            // Unknown names are only logged; every branch ends by returning null.
            Log.e(TAG, "Bugsnag trying to execute unknown command: " + functionName );
        }

        return null;
    }

    public static void init(Main main)
    {
        // Reads the client settings from the app's manifest, then stores pending reports under the
        // app's files directory.
        Configuration config = Configuration.load(main);
        config.setPersistenceDirectory(main.getFilesDir());
        // Plugins are added to the configuration before start, which is when the client is built
        // from it.
        config.addPlugin(new BugsnagCocos2dxPlugin());
        Bugsnag.start(Main.getContext().getApplicationContext(), config);
        // The flag is set only after start returns, so a failure inside start leaves every gated
        // path disabled.
        initialized = true;
    }

    private static native void notify(String context, String message);

    private static native void startSession();
    private static native void pauseSession();
    private static native void resumeSession();

    private static native void enableNdkCrashReporting();
    private static native void disableNdkCrashReporting();

    public native static void nativeCrash();

    // This is here to let us handle in java the exceptions that we know get caught
    public static void recordException(Exception ex)
    {
        // Exceptions passed here before init are dropped without being reported.
        if(initialized)
        {
            Bugsnag.notify(ex);
        }
    }

    public static void log(final String msg)
    {
        // Each message becomes a breadcrumb named "log" with the metadata {log=msg}.
        Bugsnag.leaveBreadcrumb("log", new HashMap<String, Object>() {{
            put("log", msg);
        }}, BreadcrumbType.LOG);
    }

}
