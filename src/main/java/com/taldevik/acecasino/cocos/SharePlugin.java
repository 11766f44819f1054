/*
 * Lets the script side share a URL or other text through the system share mechanism. "shareUrl"
 * takes the first array argument, sends it as text/plain in an ACTION_SEND intent started from the
 * hosting activity, and replies OK with a null payload at once. Any other action gets an
 * invalid-command error.
 */
package com.taldevik.acecasino.cocos;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import com.telvator.cobra.CallbackContext;
import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * SharePlugin is supplied for sharing URLs via whatever share targets the user has set up
 * 
 */
public class SharePlugin extends NativePlugin {	
	public static final String TAG = "Share";
	public SharePlugin( AppCompatActivity activity ) { super( activity ); }
    @Override
    public void execute( String action, Object argsJSON, CallbackContext callbackContext ) throws JSONException {

    	// Arguments are parsed before the action is checked, so malformed arguments throw
    	// JSONException even for unknown actions.
    	JSONArray jsonArr = new JSONArray( argsJSON.toString() );
    	if( action.equals( "shareUrl" ) ) {

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// getString(0) throws if the array is empty, before any intent is started.
			sendIntent.putExtra(Intent.EXTRA_TEXT, jsonArr.getString(0));
			sendIntent.setType("text/plain");
			activity.startActivity(sendIntent);

			String result = null;
			// OK is sent as soon as the intent starts; it says nothing about whether the user
			// actually shared anything.
			callbackContext.sendPluginResult( new PluginResult( PluginResult.Status.OK, result ) );

        } else {
            callbackContext.sendPluginResult( PluginResult.Status.ERROR_INVALID_COMMAND, action );
        }

    }
}
