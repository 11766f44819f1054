/*
 * Hands launch configuration to the scripts. getLoadData collects the launch action and data, the
 * admin flags and options, the combo ID and the server URL from Main into one JSON object for the
 * callback. executeFunction lets the scripts replace Main's combo ID and read the server data as
 * JSON text.
 */
package com.taldevik.acecasino;

import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class CocosLoaderPlugin extends NativePlugin
{
    static final String TAG = "Loader";
    
    CocosLoaderPlugin(Main app)
    {
        super(app);
    }

    @Override
    public void execute(String action, Object data, CallbackContext callbackContext) throws JSONException
    {
        if (action.equals("getLoadData"))
        {
            JSONObject direWolfParams = new JSONObject();
            direWolfParams.put("shortGameType", "slotzilla");
            direWolfParams.put("appVersion", "20.1.4");
            direWolfParams.put("action", ((Main)activity).mLaunchAction);
            direWolfParams.put("data", ((Main)activity).mLaunchData);
            // optBoolean gives false when an admin flag is absent.
            direWolfParams.put("showDebugVersionInfo", ((Main)activity).mAdminParams.optBoolean("debugInfo"));
            direWolfParams.put("use1xAssets", ((Main)activity).mAdminParams.optBoolean("use1xAssets"));
            JSONObject options = null;
            try
            {
                // Falls back to an empty object when options is missing or is not a JSONObject,
                // because get or the cast then throws.
                options = (JSONObject)((Main)activity).mAdminParams.get("options");
            }
            catch(Exception e)
            {
                options = new JSONObject();
            }
            direWolfParams.put("options", options);
            // The outer object nests the load parameters under loadData, beside the combo ID and
            // the server URL.
            JSONObject sendData = new JSONObject();
            sendData.put("comboID", ((Main)activity).mComboID);
            sendData.put("serverUrl", ((Main)activity).mServerURL);
            sendData.put("appUrlComponent", "slotzilla");
            sendData.put("loadData", direWolfParams);

            callbackContext.success(sendData);
        }
        else
        {
            callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
        }
    }

    @Override
    public String executeFunction(String action, Object data)
    {
        // data is cast to String, so a payload that is not a string throws ClassCastException.
        if (action.equals("updateComboID"))
        {
            ((Main)activity).mComboID = (String)data;
        }
        else if (action.equals("getServerData"))
        {
            JSONObject json = Main.getServerData();
            // The object is turned into text through the instrumentation helper's toString.
            return JSONObjectInstrumentation.toString(json);
        }

        // updateComboID and unknown actions both return null.
        return null;
    }
}
