/*
 * Connects JavaScript achievement and sign-in requests to Google Play Games, reached through the
 * Main activity's GooglePlayServicesManager, and on Amazon devices to Amazon GameCircle.
 * JavaScript names achievements by award name, and a table loaded by "init" maps each name to its
 * Google and Amazon key. An unlock that cannot be delivered is queued in mCurrentAchievements and
 * replayed by bulkLoadAchievements. The initial unlock list is replayed once both the key table
 * and that list have arrived, in either order. The Amazon client arrives asynchronously through a
 * callback and stays null until the service is ready.
 */
package com.taldevik.acecasino.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.profiles.RequestPlayerProfileResponse;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.GooglePlayServicesListener;
import com.taldevik.acecasino.GooglePlayServicesManager;
import com.taldevik.acecasino.Main;

import java.util.EnumSet;
import java.util.HashMap;

import junit.framework.Assert;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardsPlugin extends CordovaPlugin implements GooglePlayServicesListener {

	public static final int RC_SIGNIN_AFTER_UPDATE = 9005;
	public static final int RC_DO_NOTHING = 9006;
	/**
	 * Preference key that is seeded to true on first run; this class never reads it.
	 */
	private static final String EXPLICIT_SIGNOUT_GOOGLE = "ExplicitSignoutGoogle";

	/**
	 * The Google and Amazon identifiers for one award name.
	 */
	private class KeyPair {
	    public KeyPair(String GoogleKey, String AmazonKey) {
	        this.GoogleKey = GoogleKey;
	        this.AmazonKey = AmazonKey;
	    }
		String GoogleKey;
		String AmazonKey;
	}

	private SharedPreferences mPrefs;
	/**
	 * The pending Google sign-in callback, answered and cleared by onConnected or onDisconnected.
	 */
	private CallbackContext mCurrentSuccessCallback;
	private HashMap<String, KeyPair> mAchievementKeys;
	private boolean mAchievementKeysLoaded = false;
	private boolean mInitialAchievementsSet = false;
	/**
	 * Award names to unlock: the initial list from JavaScript plus unlocks that nothing accepted.
	 * Replaying does not empty it.
	 */
	private JSONArray mCurrentAchievements;
	private boolean mIsGoogleSignedIn = false;
	private boolean mIsAmazonDevice = false;
	private AmazonGamesClient mAgsClient;
	private AmazonGamesCallback mAmazonCallback;
	private EnumSet<AmazonGamesFeature> mGameFeatures;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView){
		super.initialize(cordova, webView);

		mPrefs = cordova.getActivity().getSharedPreferences("GooglePlayServicesPreferences", Context.MODE_PRIVATE);
		mIsAmazonDevice = ExtendedDeviceInfo.forAmazonMarket();

		// A value already stored is kept; only a missing key is written.
		if(mPrefs.contains(EXPLICIT_SIGNOUT_GOOGLE) == false) {
			mPrefs.edit().putBoolean(EXPLICIT_SIGNOUT_GOOGLE, true).commit();
		}

		/* Amazon initialization */
		if (mIsAmazonDevice) {
			mAmazonCallback = new AmazonGamesCallback() {
				@Override
				public void onServiceNotReady(AmazonGamesStatus status) {
					// Cleared so that unlocks and profile queries skip Amazon until the service is
					// ready again.
					mAgsClient = null;
				}

				@Override
				public void onServiceReady(AmazonGamesClient amazonGamesClient) {
					mAgsClient = amazonGamesClient;
					mAgsClient.setPopUpLocation(PopUpLocation.TOP_CENTER);
				}
			};

			mGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
		}

		mAchievementKeys = new HashMap<String, KeyPair>();

		// The manager can be null, and then no sign-in events reach this plugin.
		if (getManager() != null) {
			getManager().addGooglePlayServicesListener(this);
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);

		/* Amazon initialize */
		if (mIsAmazonDevice) {
			AmazonGamesClient.initialize(this.cordova.getActivity(), mAmazonCallback, mGameFeatures);
		}
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);

		/* Amazon release */
		AmazonGamesClient.release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		/* Amazon shutdown */
		try {
			AmazonGamesClient.shutdown();
		}
		catch (NullPointerException npe) {
			// A NullPointerException from shutdown is logged instead of escaping onDestroy.
			DbgUtils.loge(npe);
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean success = true;

		if ("init".equals(action)) {
			/* Amazon initialize */
			if (mIsAmazonDevice) {
				AmazonGamesClient.initialize(this.cordova.getActivity(), mAmazonCallback, mGameFeatures);
			}

			updateAchievementKeys(args);

			// Whichever of "init" and "setInitialUnlocks" arrives second starts the replay of
			// initial unlocks.
			if (mInitialAchievementsSet) {
				bulkLoadAchievements();
			}
		}
		else if("canUseGooglePlayServices".equals(action)) {
			canUseGooglePlayServices(callbackContext);
		}
		else if("signInGoogle".equals(action)) {
			beginGoogleSignIn(callbackContext);
		}
		else if("signOutGoogle".equals(action)){
			beginGoogleSignOut(callbackContext);
		}
		else if("isSignedInGoogle".equals(action)) {
			isSignedIn(callbackContext);
		}
		else if("CallbackSuccess".equals(action)) {
			// Answers the same way as isSignedInGoogle.
			isSignedIn(callbackContext);
		}
		else if ("viewGoogleAchievements".equals(action)) {
			displayGoogleAchievements();
		}
		else if ("resetAchievements".equals(action)) {
			resetAllAchievements();
		}
		else if ("getGooglePlayerStats".equals(action)) {
			getGooglePlayerStats(callbackContext);
		}
		else if ("signInAmazon".equals(action)) {
			beginAmazonSignIn(callbackContext);
		}
		else if ("showGameCircle".equals(action)) {
			showAmazonGameCircle(callbackContext);
		}
		else if ("isSignedInAmazon".equals(action)) {
			isSignedInAmazon(callbackContext);
		}
		else if ("inform".equals(action)) {
			unlockAchievement(args.getString(0), false);
		}
		else if ("setInitialUnlocks".equals(action)) {
			setInitialUnlocks(args);
		}
		else if ("bulkLoadAchievements".equals(action)) {
			bulkLoadAchievements();
		}
		else {
			success = false;
		}

		// An unknown action fails this assertion, which throws AssertionFailedError before
		// anything is returned.
		Assert.assertTrue(success);
		return success;
	}

	private void updateAchievementKeys(JSONArray data) {
	    synchronized (mAchievementKeys) {
            try {
                // Each entry needs award_name, google_key and amazon_key, and a repeated
                // award_name overwrites the earlier one. A missing field throws: entries read
                // before it are kept and the rest are skipped.
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
		            mAchievementKeys.put(
			            obj.getString("award_name"), 
                        new KeyPair(obj.getString("google_key"), obj.getString("amazon_key"))
                    );
                }
            }
            catch(Exception e) {
                DbgUtils.logf("Failed to process Achievements");
                e.printStackTrace();
            }

		    // Set even when parsing failed, so the replay still runs with whatever keys were
		    // loaded.
		    mAchievementKeysLoaded = true;
        }
	}

	private void setInitialUnlocks(JSONArray args) {
		// Replaces any queued names with the JavaScript array of award names.
		mCurrentAchievements = args;
		mInitialAchievementsSet = true;

		if (mAchievementKeysLoaded) {
			bulkLoadAchievements();
		}
	}

	private void unlockAchievement(String achievementName, boolean isFromBulkLoad) {
		// Starting from isFromBulkLoad keeps replayed names from being queued again. Without it, a
		// name added to mCurrentAchievements during the replay loop would grow the array and the
		// loop would never end.
		boolean captured = isFromBulkLoad;

        if (!mIsAmazonDevice) {
            // The key is null if the name is not in the table; the Google unlock is still
            // attempted and counts as delivered.
            String googleKey = getGoogleAchievementKey(achievementName);
            getManager().unlockAchievement(googleKey);
            captured = true;
        }

        if (mAgsClient != null) {
        	captured = true;
        	AchievementsClient acClient = mAgsClient.getAchievementsClient();

			/* submit achievement progress */
			AGResponseHandle<UpdateProgressResponse> handle =
			acClient.updateProgress(getAmazonAchievementKey(achievementName), 100.0f);

			/* set callback on handle */
			handle.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
				@Override
				public void onComplete(UpdateProgressResponse result) {
					if (result.isError()) {
					    String errorCode = "";
					    ErrorCode ec = result.getError();
					    if (ec != null) {
					        errorCode = ec.name();
					    }

						DbgUtils.logf("AwardsPlugin.unlockAchievement callback: failure'" + errorCode);
					} else {
						DbgUtils.logf("AwardsPlugin.unlockAchievement callback: succcess");
					}
				}
			});
        }

        // Example: on an Amazon device before GameCircle is ready, neither branch runs, so
        // "inform" queues the name for a later bulk load.
        if (!captured) {
            addBulkLoadAchievement(achievementName);
        }
	}

    private void addBulkLoadAchievement(String achievementName) {
        if (mCurrentAchievements == null) {
            // Created on first use when no initial list was set.
            mCurrentAchievements = new JSONArray();
        }

        synchronized (mCurrentAchievements) {
            mCurrentAchievements.put(achievementName);
        }
    }

	private void bulkLoadAchievements() {
		if (mCurrentAchievements != null) {
			// The lock is held for the whole replay, so names queued from other threads wait until
			// it ends.
			synchronized(mCurrentAchievements) {
				for (int i = 0; i < mCurrentAchievements.length(); i++) {
				    try {
					    unlockAchievement(mCurrentAchievements.getString(i), true);
				    }
				    catch(JSONException e) {
				        // An entry that cannot be read as a string is logged and skipped.
				        e.printStackTrace();
				    }
				}
			}
		}
	}

	private String getGoogleAchievementKey(String key) {
	    // Returns null when the name has no mapping.
	    String s = null;
	    if (mAchievementKeys != null) {
	        synchronized (mAchievementKeys) {
	            KeyPair pair = mAchievementKeys.get(key);
	            if (pair != null) {
	                s = pair.GoogleKey;
	            }
	        }
	    }
	    return s;
	}

	private void displayGoogleAchievements() {
		// Registers this plugin to receive the activity result of the achievements screen.
		cordova.setActivityResultCallback(this);
		getManager().viewAchievements();
	}

	private void resetAllAchievements() { }

	private void canUseGooglePlayServices(CallbackContext callbackContext){
		if(ExtendedDeviceInfo.forGoogleMarket()){
			// JavaScript gets 1 or 0, not a boolean.
			callbackContext.success(1);
		}
		else{
			callbackContext.success(0);
		}
	}

	private void beginGoogleSignIn(CallbackContext callbackContext) {
		// A second sign-in before the first is answered replaces the stored callback, and the
		// earlier one is never answered.
		mCurrentSuccessCallback = callbackContext;
		getManager().signIn();
	}

	private void beginGoogleSignOut(CallbackContext callbackContext) {
		getManager().signOut();
		if(callbackContext != null) {
			callbackContext.success();
		}
		// Dropping the pending sign-in callback keeps a later disconnect from answering it.
		mCurrentSuccessCallback = null;
	}

	private void isSignedIn(CallbackContext callbackContext){
		if(callbackContext != null){
			callbackContext.success(getManager().getCurrentPlayerName());
		}
	}

	private GooglePlayServicesManager getManager() {
		// Assumes the hosting activity is Main; the cast throws otherwise.
		Main activity = (Main)cordova.getActivity();
		return activity.getGooglePlayServicesManager();
	}

	private void getGooglePlayerStats(final CallbackContext callbackContext) {
		final GooglePlayServicesManager manager = getManager();
		if(manager != null) {
			PendingResult<Stats.LoadPlayerStatsResult> statsResult = manager.getPlayerStats();
			// Two asynchronous steps run in sequence: load player stats, then request a server
			// auth code. The callback is answered only if both succeed, with one object combining
			// the two.
			statsResult.setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
				@Override
				public void onResult(Stats.LoadPlayerStatsResult statsResult) {
					if(statsResult.getStatus().isSuccess()) {
						final PlayerStats stats = statsResult.getPlayerStats();

						PendingResult<Games.GetServerAuthCodeResult> authCodeResult = manager.getGamesServerAuthCode();
						authCodeResult.setResultCallback(new ResultCallback<Games.GetServerAuthCodeResult>() {
							@Override
							public void onResult(Games.GetServerAuthCodeResult authCodeResult) {
								if(authCodeResult.getStatus().isSuccess()) {
									try {
										JSONObject obj = new JSONObject();
										obj.put("playerID", manager.getCurrentPlayerId());
										obj.put("authCode", authCodeResult.getCode());
										obj.put("churnProbability", stats.getChurnProbability());
										obj.put("highSpenderProbability", stats.getHighSpenderProbability());
										obj.put("spendProbability", stats.getSpendProbability());
										obj.put("totalSpendNext28Days", stats.getTotalSpendNext28Days());
										callbackContext.success(obj);
									} catch(JSONException exception) {
										DbgUtils.logf("AwardsPlugin.getGooglePlayerStats: " + exception.toString());
									}

								}
							}
						});
					}
				}
			});
		}
	}

	private void isSignedInAmazon(final CallbackContext callbackContext) {
		if (callbackContext != null) {
			if (mAgsClient != null) {
				mAgsClient.getProfilesClient().getLocalPlayerProfile().setCallback(
				    new AGResponseCallback<RequestPlayerProfileResponse>() {

						@Override
						public void onComplete(RequestPlayerProfileResponse result) {
							if (result.isError()) {
								DbgUtils.logf("AwardsPlugin: GameCircleGetPlayerAlias ERROR: " + result.getError());
								// An error and a client that is not ready both answer with a null
								// alias, so JavaScript cannot tell them apart.
								callbackContext.success((String)null);
							}
							else {
							    DbgUtils.logf("AwardsPlugin: GameCircleGetPlayerAlias OK");
								String alias = result.getPlayer().getAlias();
								callbackContext.success(alias);
							}
						}
					}
				);
			}
			else {
				callbackContext.success((String)null);
			}
		}
	}

	private void beginAmazonSignIn(final CallbackContext callbackContext) {
		if (mAgsClient != null) {
			// Does nothing when GameCircle is not ready, and the callback is never answered either
			// way.
			mAgsClient.showSignInPage((Object[])null);
		}
	}

	private void showAmazonGameCircle(final CallbackContext callbackContext) {
		if (mAgsClient != null) {
			mAgsClient.showGameCircle((Object[])null);
		}
	}

	/**
	 * Returns null when the name has no mapping.
	 */
	private String getAmazonAchievementKey(String key) {
	    String s = null;
	    if (mAchievementKeys != null) {
	        synchronized (mAchievementKeys) {
	            KeyPair pair = mAchievementKeys.get(key);
	            if (pair != null) {
	                s = pair.AmazonKey;
	            }
	        }
	    }
	    return s;
	}

	@Override
	public void onConnected(String userName) {
		if (mCurrentSuccessCallback != null) {
		    // The callback is used once and then cleared.
		    mCurrentSuccessCallback.success(userName);
		    mCurrentSuccessCallback = null;
		}
	}

	@Override
	public void onDisconnected() {
		// The page's Google Play view is refreshed on every disconnect, whether or not a sign-in
		// was pending.
		Main.callJS("Popup.Account.refreshGooglePlayView();");
		
		if (mCurrentSuccessCallback != null) {
			mCurrentSuccessCallback.success();
			mCurrentSuccessCallback = null;
		}
	}
}
