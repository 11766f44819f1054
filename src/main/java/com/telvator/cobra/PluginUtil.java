/*
 * Routes calls from native code to Java plugins and wraps crash and analytics reporting. The
 * constructor stores itself as the static instance that executePluginAction and
 * executePluginFunction forward to. These validate the plugin and action names, look the plugin up
 * through the handler, parse the options as JSON and call the plugin. Errors go back through a
 * CallbackContext or as null. Separately, init fills the static plugin map read by getPluginByName
 * and starts the reporting and ad SDKs.
 */
package com.telvator.cobra;

import com.google.firebase.FirebaseApp;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.SDKInitStatusListener;
import com.taldevik.acecasino.CameraPhotoAlbumPlugin;
import com.taldevik.acecasino.CrashlyticsPlugin;
import com.taldevik.acecasino.Main;
import com.taldevik.acecasino.NewRelicPlugin;
import com.taldevik.acecasino.R;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONTokener;

public class PluginUtil
{

    /**
     * Set by each constructor call, with the latest one winning; the static entry points throw
     * NullPointerException if none was built.
     */
    private static PluginUtil instance = null;

    public static native void onPluginResult(String callbackId, int status, String message);

    public interface PluginProtocol {
        NativePlugin getPlugin(String name);
        Cocos2dxActivity getActivity();
    }

    private PluginProtocol handler;
    /**
     * Holds the map given to init, not a copy; executeAction and executeFunction do not read it
     * and use handler.getPlugin instead.
     */
    private static HashMap<String, NativePlugin> mPlugins;

    public PluginUtil(PluginProtocol handler) {
        this.handler = handler;
        instance = this;
    }

    static void executePluginAction(String plugin, String action, String options, String callback)
    {
        instance.executeAction(plugin, action, options, callback);
    }

    static String executePluginFunction(String plugin, String actionName, String options)
    {
        return instance.executeFunction(plugin, actionName, options);
    }

    void executeAction(String plugin, String action, String options, String callback)
    {
        // Built before validation so that every failure below can be reported to the same callback
        // id.
        CallbackContext context = new CallbackContext(handler.getActivity(), callback);
        if (plugin == null || plugin.length() == 0) {
            context.sendPluginResult(PluginResult.Status.ERROR_INVALID_PLUGIN);
            return;
        }
        if (action == null || action.length() == 0) {
            context.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND);
            return;
        }

        NativePlugin pluginObject = handler.getPlugin(plugin);
        if (pluginObject == null) {
            context.sendPluginResult(PluginResult.Status.ERROR_INVALID_PLUGIN, plugin);
            return;
        }

        try {
            // A JSONException thrown by the plugin's execute is caught too and reported as
            // ERROR_INVALID_JSON with the options text, just like unparsable options such as "{".
            pluginObject.execute(action, new JSONTokener(options).nextValue(), context);
        } catch (JSONException e) {
            context.sendPluginResult(PluginResult.Status.ERROR_INVALID_JSON, options);
        }
    }

    /**
     * Unlike executeAction, every failure here, bad JSON included, yields null with no error
     * detail.
     */
    public String executeFunction(String plugin, String actionName, String options)
    {
        if (plugin == null || plugin.length() == 0) {
            return null;
        }
        if (actionName == null || actionName.length() == 0) {
            return null;
        }

        NativePlugin pluginObject = handler.getPlugin(plugin);
        if (pluginObject == null) {
            return null;
        }

        try {
            return pluginObject.executeFunction(actionName, new JSONTokener(options).nextValue());
        } catch (JSONException e) {
            return null;
        }
    }

    public static void log(String message) {
        // Null messages are dropped; all others go to both Crashlytics and New Relic.
        if (message != null) {
            CrashlyticsPlugin.log(message);
            NewRelicPlugin.recordBreadcrumb(message);
        }
    }
    
    public static String stringToValidJson(String string) {
        if (string == null)
        {
            return "null";
        }
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again.
        // For example, a"b\c becomes "a\"b\\c". Control characters, newlines included, become
        // JSON unicode escapes, since JSON allows none of them raw; other characters pass through
        // unchanged.
        String escaped = string.replace("\\",  "\\\\").replace("\"",  "\\\"");
        escaped = java.util.regex.Pattern.compile("[\\x00-\\x1f]").matcher(escaped)
                .replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0)));
        return "\"" + escaped + "\"";
    }

    public static void setCustomKey(String key, String value) {
        CrashlyticsPlugin.setCustomKey(key, value);
    }

    public static void recordException(Exception exception) {
        CrashlyticsPlugin.recordException(exception);
    }

    public static void notify(String message) {
        // The new Exception captures the stack at this call, so the message is recorded with its
        // caller's trace.
        recordException(new Exception(message));
    }

    public static NativePlugin getPluginByName(String pluginName)
    {
        // Returns null before init has run and for any unregistered name.
        if (mPlugins == null) return null;

        return mPlugins.get(pluginName);
    }

    public static void init(final Main activity, HashMap<String, NativePlugin> plugins) {
        // Later changes to this map, including the put below, are seen by the caller who owns it.
        mPlugins = plugins;

        NewRelicPlugin.init();
        FirebaseApp.initializeApp(activity);
        MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
        Map<String, String> map = sdk.getMBConfigurationMap(activity.getResources().getString(R.string.mintegral_app_id), activity.getResources().getString(R.string.mintegral_api_key));
        // The listener only logs the outcome; plugin registration below does not wait for it.
        sdk.init(map, activity, new SDKInitStatusListener() {
            @Override
            public void onInitSuccess() {
                PluginUtil.log("Mintegral init success");
            }

            @Override
            public void onInitFail(String msg)
            {
                PluginUtil.log("Mintegral init failed with msg=" + msg);
            }
        });

        // HashMap.put replaces any plugin the caller already registered under this name.
        mPlugins.put("CameraPhotoAlbum", new CameraPhotoAlbumPlugin(activity));
    }
}
