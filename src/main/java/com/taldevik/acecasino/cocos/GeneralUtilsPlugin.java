/*
 * Routes script-side commands to the casino fragment. "dispatchNative" and "exitApp" both carry a
 * JSON array of {action, data} events, which are forwarded one at a time to the fragment's
 * dispatchNative. "onBack" runs the fragment's back handling, and any other action is only logged.
 * No branch ever sends a result through callbackContext.
 */
package com.taldevik.acecasino.cocos;

import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.taldevik.acecasino.DbgUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GeneralUtilsPlugin is supplied for any of our general Utils needs which typically don't warrant having a specific plugin of its own
 * 
 */
public class GeneralUtilsPlugin extends NativePlugin {	
	
	public static final String TAG = "General";
	
	@Override
	public void execute( String action, Object argsJSON, CallbackContext callbackContext ) throws JSONException {
		
		// exitApp takes the same path as dispatchNative, so its arguments must have the same
		// array-of-events shape, e.g. [{"action":"x","data":"y"}].
		if( action.equals( "dispatchNative" ) || action.equals( "exitApp" ) ) {
			//All event dispatchNative calls have two parts, an action and data
			JSONArray jsonArr = new JSONArray( argsJSON.toString() );
			
			//Iterate over the events
			for( int i = 0; i < jsonArr.length(); i++ ) {
				// getJSONObject and getString throw JSONException if an element is not an object
				// or lacks either key. That ends the loop part way, and events already forwarded
				// stay sent.
				JSONObject jsonObj = jsonArr.getJSONObject( i );
				
				String dispatchAction = jsonObj.getString( "action" );
				String dispatchData = jsonObj.getString( "data" );
				
				((CasinoCocosFragment)cocos).dispatchNative( dispatchAction, dispatchData );
			}
		} else if( action.equals( "onBack" ) ) {
			((CasinoCocosFragment)cocos).onBackPressed();
		} else {
			// Unknown actions are logged and otherwise ignored, so the caller gets no error reply.
			DbgUtils.logf( "GeneralUtilsPlugin trying to execute unknown command: %s", action );
		}
	}
}
