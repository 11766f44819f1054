/*
 * Bridges script calls to the game-services manager owned by the Main activity, covering sign-in,
 * sign-out and achievements. execute dispatches on the action name. Sign-in requests park their
 * callback in a single pending slot, which the manager's listener callbacks onConnected and
 * onDisconnected later answer and clear. Achievement names sent by the script at initialization
 * are mapped to service keys, so unlock requests can be translated.
 */
package com.taldevik.acecasino.cocos;

import android.app.Activity;
import android.content.SharedPreferences;

import com.telvator.cocos.lib.DbgUtils;
import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;
import com.taldevik.acecasino.GooglePlayServicesListener;
import com.taldevik.acecasino.GooglePlayServicesManager;
import com.taldevik.acecasino.Main;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CasinoGooglePlayServicesPlugin extends NativePlugin implements GooglePlayServicesListener {

	public static final String TAG = "GooglePlayServices";
	public static final int RC_SIGNIN_AFTER_UPDATE = 9005;
	public static final int RC_DO_NOTHING = 9006;
	private static final String EXPLICIT_SIGNOUT_GOOGLE = "SAExplicitSignoutGoogle";

	/**
	 * Set in onCreate; the actions that use it assume the activity supplied one.
	 */
	private GooglePlayServicesManager mManager = null;
	/**
	 * One pending slot: a newer sign-in, sign-out or status request replaces an earlier unanswered
	 * one.
	 */
	private CallbackContext mPendingSignInContext = null;
	private boolean mIsSignedIn = false;
	/**
	 * Maps award name to service key; access is guarded by synchronizing on the map itself.
	 */
	private HashMap<String, String> mAwardNameMap;
	private JSONArray mCurrentAchievements;
	private SharedPreferences mPrefs = null;
	private boolean DEBUG_LOGGING = true;

	@Override
	public void onCreate(Activity activity) {
		mAwardNameMap = new HashMap<String, String>();
		// The host activity must be Main; the cast throws ClassCastException otherwise.
		Main main = (Main) activity;
		mManager = main.getGooglePlayServicesManager();
		if(mManager != null) {
			mManager.addGooglePlayServicesListener(this);
		}
	}

	@Override
	public void execute(String action, Object rawArgs, CallbackContext callbackContext) throws JSONException {
		// rawArgs must render as JSON array text; malformed text throws JSONException to the
		// caller.
		JSONArray args = new JSONArray(rawArgs.toString());
		// Action names are matched exactly as spelled, including "initalize".
		if (action.equals("initalize")) {
			populateAchievementMap(args);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "initalizationSuccess"));
		} else if (action.equals("isSignedIn")) {
			isSignedIn(callbackContext);
		} else if (action.equals("signIn")) {
			beginSignIn(callbackContext);
		} else if (action.equals("signOut")) {
			beginSignOut(callbackContext);
		} else if (action.equals("viewAchievements")) {
			// viewAchievements and unlockAchievement send no result to the callback.
			viewAchievements();
		} else if (action.equals("unlockAchievement")) {
			// The first argument is the award name, not the service key.
			unlockAchievement(args.getString(0), false);
		} else {
			callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
		}
	}

	private void beginSignIn(CallbackContext callbackContext) {
		this.mPendingSignInContext = callbackContext;
		// The result arrives later through onConnected.
		mManager.signIn();
	}

	private void beginSignOut(CallbackContext callbackContext) {
		this.mPendingSignInContext = callbackContext;
		// The result arrives later through onDisconnected.
		mManager.signOut();
	}

	private void viewAchievements() {
		mManager.viewAchievements();
	}

	/**
	 * What follows is methods relating to Achievements provided by Google Play Services.
	 */
	private void populateAchievementMap(JSONArray awardsJSON) {
		if (DEBUG_LOGGING) {
			DbgUtils.logf("Attempting to popuplate achievement map....");
		}
		synchronized(mAwardNameMap) {
			try {
				// Each element needs award_name and google_key; a missing field or a non-object
				// element throws, which ends the loop but keeps the entries added so far.
				for (int i=0; i<awardsJSON.length(); i++) {
					JSONObject obj = awardsJSON.getJSONObject(i);
					if (DEBUG_LOGGING) {
						DbgUtils.logf("Populating achievement map with item (%s => %s)", obj.getString("award_name"), obj.getString("google_key"));
					}

					// Keep the first key seen for each award name
					if (!mAwardNameMap.containsKey(obj.getString("award_name"))) {
						mAwardNameMap.put(obj.getString("award_name"), obj.getString("google_key"));
					}
				}
			} catch (Exception e) {
				DbgUtils.logf("Failed to process Achievements");
				e.printStackTrace();
			}
		}
	}
 
	private String getAchievementKey(String achievementName) {
		String result;
		if (mAwardNameMap == null) {
			result = null;
		}
		else {
			synchronized(mAwardNameMap) {
				// Null for an unknown name, which unlockAchievement logs instead of calling the
				// manager.
				result = mAwardNameMap.get(achievementName);
			}
		}
		return result;
	}

	
	private void unlockAchievement(String achievementName, boolean immediate) {
		if (DEBUG_LOGGING) {
			DbgUtils.logf("User is signed in, attempting to unlock achievement %s", achievementName);
		}

		String googleKey = getAchievementKey(achievementName);
		if (googleKey != null) {
			if (DEBUG_LOGGING) {
				DbgUtils.logf("Unlocking achievement with name => %s, key => %s", achievementName, googleKey);
			}
			mManager.unlockAchievement(googleKey);
		} else {
			DbgUtils.logf("AwardsPlugin.unlockAchievement: achievement not supported '" + achievementName + "'");
		}
	}

	private void isSignedIn(CallbackContext callbackContext) {
		if (callbackContext == null) {
			return;
		} else {
			mPendingSignInContext = callbackContext;

			boolean connected = mManager.isConnected();
			if (connected) {
				// Answers at once: the player's name when connected, otherwise an empty string.
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, mManager.getCurrentPlayerName()));
			} else {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, new String()));
			}
		}
	}

	private JSONObject createSuccessJSONObject(boolean success) {
		JSONObject jsonResponse = new JSONObject();
		try {
			// Builds {"success": true} or {"success": false}.
			jsonResponse.put("success", success);
		} catch (JSONException e) {
			DbgUtils.loge(e);
		}
		return jsonResponse;
	}

	@Override
	public void onConnected(String gpsDisplayName) {
		if (this.mPendingSignInContext != null) {
			this.mPendingSignInContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, gpsDisplayName));
			// Cleared after answering, so a later event does not answer the same callback again.
			this.mPendingSignInContext = null;
		}
	}

	@Override
	public void onDisconnected() {
		// Notifies the game of the disconnect whether or not a request is pending.
		cocos.performAction("onGooglePlayDisconnect");

		if (this.mPendingSignInContext != null) {
			// A pending sign-out request receives {"success": true}.
			this.mPendingSignInContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, createSuccessJSONObject(true)));
			this.mPendingSignInContext = null;
		}
	}
}
