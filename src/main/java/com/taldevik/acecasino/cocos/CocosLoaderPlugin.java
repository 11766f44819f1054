/*
 * Handles one action, getLoadData, building its reply from the fragment's static state and fixed
 * app strings; any other action is rejected as an invalid command.
 */
package com.taldevik.acecasino.cocos;

import com.telvator.cocos.lib.DbgUtils;
import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the load data from the native side to the JS.
 */
public class CocosLoaderPlugin extends NativePlugin {

	public static final String TAG = "Loader";

	@Override
	public void execute(String action, Object rawArgs, CallbackContext callbackContext) throws JSONException {
		if (action.equals("getLoadData")) {
			JSONObject returnData = new JSONObject();
	        try {
	            // The fragment's load data must be JSON object text; a parse failure goes to the
	            // catch and reaches the script as an error callback.
	            JSONObject loadData = new JSONObject(CasinoCocosFragment.getLoadData());
                loadData.put("shortGameType", "slotzilla");
	            returnData.put("loadData", loadData);
	            // Putting a null combo ID or server URL removes the key, so that field is absent
	            // from the reply.
	            returnData.put("comboID", CasinoCocosFragment.getComboID());
	        	returnData.put("serverUrl", CasinoCocosFragment.getServerUrl());
                returnData.put("appUrlComponent", "slotzilla");
	            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, returnData));
	        } catch (JSONException e) {
	            DbgUtils.loge(e);
	            callbackContext.error(e.getMessage());
	        }
		} else {
			callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
		}
	}

}
