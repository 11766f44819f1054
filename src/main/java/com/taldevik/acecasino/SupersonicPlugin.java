/*
 * Bridges the ironSource ad SDK to the game. After login it registers the two ad listeners, sets
 * consent and the user id, and initializes both the mediation SDK and the ad-quality SDK on the UI
 * thread. Script calls arrive as string commands in executeFunction: queries answer at once as
 * strings, while load and show commands are posted to the UI thread through runIronSourceOnMain.
 * SDK callbacks come back through the listener fields, which pass named actions to the Main
 * activity and log a combined JSON record. onResume and onPause forward the activity lifecycle to
 * the SDK.
 */
package com.taldevik.acecasino;

import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginUtil;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SupersonicPlugin extends NativePlugin {
	public static final String TAG = "Supersonic";

	/**
	 * Set at construction; when false, the lobby-load command never opens the test suite.
	 */
	private boolean showTestSuite = false;

	SupersonicPlugin(Main parent, boolean showTestSuite) {
		super(parent);
		this.showTestSuite = showTestSuite;
	}

	@Override
	public void onLogin(JSONObject loginData) {
		// The SDKs are initialized only when the login payload has enabledFeatures with a
		// SupersonicKey entry; otherwise this method does nothing.
		JSONObject enabledFeatures = loginData.optJSONObject("enabledFeatures");
		if (enabledFeatures != null && enabledFeatures.has("SupersonicKey")) {
			final String appKey = enabledFeatures.optString("SupersonicKey");
			final String userID = loginData.optString("characterID");
			// gdprWithdrawn defaults to false when absent, so a missing flag means consent is
			// true.
			final boolean consent = !loginData.optBoolean("gdprWithdrawn");

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Listeners and privacy settings are applied before init in this same
					// runnable, so init starts with them already in place.
					IronSource.setLevelPlayInterstitialListener(interstitialListener);
					IronSource.setLevelPlayRewardedVideoListener(rewardedVideoListener);
					// The value is the opposite of consent: consent true gives "false", and
					// withdrawn consent gives "true".
					IronSource.setMetaData("do_not_sell", consent ? "false" : "true");
					IronSource.setConsent(consent);
					IronSource.setUserId(userID);

					IronSource.init(activity, appKey, new InitializationListener() {
						@Override
						public void onInitializationComplete() {
							PluginUtil.log("Ironsource initialization complete");
						}
					});

					// The ad-quality SDK gets the same app key and user id as the mediation SDK.
					ISAdQualityConfig.Builder builder = new ISAdQualityConfig.Builder();
					builder.setUserId(userID);
					IronSourceAdQuality.getInstance().initialize(activity, appKey, builder.build());
				}
			});
		}
	}

	/**
	 * Called on the caller's thread, not posted, so the SDK follows the activity's foreground
	 * state.
	 */
	@Override
	public void onResume() {
		IronSource.onResume(activity);
	}

	@Override
	public void onPause() {
		IronSource.onPause(activity);
	}

	/**
	 * Dispatches a string command. Queries return a string, such as "true" or "false" from
	 * String.valueOf, or a placement JSON string. Load, show, the lobby hook and unknown commands
	 * return null.
	 */
	@Override
	public String executeFunction(String functionName, Object param) throws JSONException {
		String retVal = null; //uses the executeFunction's string feedback pipeline to return value
		switch (functionName) {
			case "_onLobbyLoadComplete": {
				// The lobby-load hook is the only path that can open the optional test suite.
				launchISTestSuite();
				break;
			}
			case "isInterstitialAvailable": {
				// Queries run at once on the calling thread, unlike load and show, which are
				// posted to the UI thread.
				retVal = String.valueOf(IronSource.isInterstitialReady());
				break;
			}
			case "loadInterstitial": {
				runIronSourceOnMain(functionName, param);
				break;
			}
			case "showInterstitial": {
				runIronSourceOnMain(functionName, param);
				break;
			}
			case "isInterstitialPlacementCapped": {
				// param must be non-null; its toString() is used as the placement name.
				retVal = String.valueOf(IronSource.isInterstitialPlacementCapped(param.toString()));
				break;
			}
			case "isRewardedVideoAvailable": {
				retVal = String.valueOf(IronSource.isRewardedVideoAvailable());
				break;
			}
			case "showRewardedVideo": {
				runIronSourceOnMain(functionName, param);
				break;
			}
			case "isRewardedVideoPlacementCapped": {
				retVal = String.valueOf(IronSource.isRewardedVideoPlacementCapped(param.toString()));
				break;
			}
			case "getRewardedVideoPlacementInfo": {
				// A null placement from the SDK yields "{}", because getPlacementJSON returns an
				// empty object for null.
				JSONObject res = getPlacementJSON(IronSource.getRewardedVideoPlacementInfo(param.toString()));
				retVal = res.toString();
				break;
			}

			default: {
				// Unknown commands are only logged, and retVal stays null.
				LogInstrumentation.e(TAG, "SupersonicPlugin.executeFunction() unknown command: " + functionName);
			}
		}
		return retVal;
	}

	/**
	 * Posts a load or show call to the UI thread. A command must match a case here as well as in
	 * executeFunction, or it is only logged. args is read inside the runnable, so its toString()
	 * runs later on the UI thread.
	 */
	private void runIronSourceOnMain(String command, Object args) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (command) {
					case "showInterstitial": {
						IronSource.showInterstitial(args.toString());
						break;
					}
					case "loadInterstitial": {
						IronSource.loadInterstitial();
						break;
					}
					case "showRewardedVideo": {
						IronSource.showRewardedVideo(args.toString());
						break;
					}
					default: {
						LogInstrumentation.e(TAG, "SupersonicPlugin.runIronSourceOnMain() unknown command: " + command);
					}
				}
			}
		});
	}

	/**
	 * Posts a TestSuiteLauncher for this plugin to the UI thread.
	 */
	private void launchISTestSuite() {
		// Only when the admin screen asked for the ironSource test suite.
		if (showTestSuite) activity.runOnUiThread(new TestSuiteLauncher(this));
	}

	/**
	 * Builds {placementName, rewardName, rewardAmount}. A null placement gives an empty object,
	 * and a failed put keeps only the keys added before it.
	 */
	private JSONObject getPlacementJSON(Placement placement) {
		JSONObject json = new JSONObject();
		if (placement != null) {
			try {
				json.put("placementName", placement.getPlacementName());
				json.put("rewardName", placement.getRewardName());
				json.put("rewardAmount", placement.getRewardAmount());
			} catch (JSONException e) {
				Timber.e("getPlacementJSON() " + e);
			}
		}
		return json;
	}

	/**
	 * Same pattern as getPlacementJSON, with code and message; null yields {}.
	 */
	private JSONObject getErrorJSON(IronSourceError ironSourceError) {
		JSONObject json = new JSONObject();
		if (ironSourceError != null) {
			try {
				json.put("code", ironSourceError.getErrorCode());
				json.put("message", ironSourceError.getErrorMessage());
			} catch (JSONException e) {
				Timber.e("getErrorJSON() " + e);
			}
		}
		return json;
	}

	private JSONObject getAdInfoJSON(AdInfo adInfo) {
		JSONObject json = new JSONObject();
		if (adInfo != null) {
			try {
				// Parses the AdInfo's toString() as JSON and nests it under "adInfo". If that text
				// is not valid JSON, the error is logged and an empty object is returned.
				json.put("adInfo", new JSONObject(adInfo.toString()));
			} catch (JSONException e) {
				Timber.e("getErrorJSON() " + e);
			}
		}
		return json;
	}

	/**
	 * Combines action, ad info, placement and error into one record, and each absent part becomes
	 * {}. A null action returns {} with no keys. Because getAdInfoJSON wraps its own "adInfo" key,
	 * the ad data ends up at adInfo.adInfo.
	 */
	private JSONObject getIronSourceJSON(String action, AdInfo adInfo, Placement placement, IronSourceError ironSourceError) {
		JSONObject json = new JSONObject();
		if (action != null) {
			try {
				json.put("ironSource", action);
				json.put("adInfo", adInfo != null ? getAdInfoJSON(adInfo) : new JSONObject());
				json.put("placement", placement != null ? getPlacementJSON(placement) : new JSONObject());
				json.put("error", ironSourceError != null ? getErrorJSON(ironSourceError) : new JSONObject());
			} catch (JSONException e) {
				Timber.e("getErrorJSON() " + e);
			}
		}
		return json;
	}

	/**
	 * Only writes to the log through PluginUtil; each listener notifies the game separately
	 * through performAction.
	 */
	private void log(String action, AdInfo adInfo, Placement placement, IronSourceError ironSourceError) {
		JSONObject json = getIronSourceJSON(action, adInfo, placement, ironSourceError);
		PluginUtil.log(json.toString());
	}

	/**
	 * Each callback first notifies Main with a fixed action name, adding error JSON for failures,
	 * then logs the full record.
	 */
	private final LevelPlayInterstitialListener interstitialListener = new LevelPlayInterstitialListener() {
		@Override
		public void onAdReady(AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onInterstitialReady");
			log("Supersonic_onInterstitialReady", adInfo, null, null);
		}

		@Override
		public void onAdLoadFailed(IronSourceError ironSourceError) {
			((Main) activity).performAction("Supersonic_onInterstitialLoadFailed", getErrorJSON(ironSourceError));
			log("Supersonic_onInterstitialLoadFailed", null, null, ironSourceError);
		}

		@Override
		public void onAdOpened(AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onInterstitialOpen");
			log("Supersonic_onInterstitialOpen", adInfo, null, null);
		}

		@Override
		public void onAdClosed(AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onInterstitialClose");
			log("Supersonic_onInterstitialClose", adInfo, null, null);

		}

		@Override
		public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onInterstitialShowFailed", getErrorJSON(ironSourceError));
			log("Supersonic_onInterstitialShowFailed", adInfo, null, ironSourceError);
		}

		@Override
		public void onAdClicked(AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onInterstitialClick");
			log("Supersonic_onInterstitialClick", adInfo, null, null);
		}

		@Override
		public void onAdShowSucceeded(AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onInterstitialShowSuccess");
			log("Supersonic_onInterstitialShowSuccess", adInfo, null, null);
		}
	};

	/**
	 * Both availability changes use one action name with a boolean argument, while the log action
	 * adds ":true" or ":false" to tell them apart. The rewarded and clicked events pass placement
	 * JSON to Main.
	 */
	private final LevelPlayRewardedVideoListener rewardedVideoListener = new LevelPlayRewardedVideoListener() {
		@Override
		public void onAdAvailable(AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onVideoAvailabilityChanged", true);
			log("Supersonic_onVideoAvailabilityChanged:true", adInfo, null, null);
		}

		@Override
		public void onAdUnavailable() {
			((Main) activity).performAction("Supersonic_onVideoAvailabilityChanged", false);
			log("Supersonic_onVideoAvailabilityChanged:false", null, null, null);
		}

		@Override
		public void onAdOpened(AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onRewardedVideoAdOpened");
			log("Supersonic_onRewardedVideoAdOpened", adInfo, null, null);
		}

		@Override
		public void onAdClosed(AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onRewardedVideoAdClosed");
			log("Supersonic_onRewardedVideoAdClosed", adInfo, null, null);
		}

		@Override
		public void onAdRewarded(Placement placement, AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onRewardedVideoAdRewarded", getPlacementJSON(placement));
			log("Supersonic_onRewardedVideoAdRewarded", adInfo, placement, null);
		}

		@Override
		public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onRewardedVideoShowFail", getErrorJSON(ironSourceError));
			log("Supersonic_onRewardedVideoShowFail", adInfo, null, ironSourceError);
		}

		@Override
		public void onAdClicked(Placement placement, AdInfo adInfo) {
			((Main) activity).performAction("Supersonic_onRewardedVideoAdClicked", getPlacementJSON(placement));
			log("Supersonic_onRewardedVideoAdClicked", adInfo, placement, null);
		}
	};

}
