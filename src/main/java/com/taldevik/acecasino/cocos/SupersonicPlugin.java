/*
 * Connects two ad SDKs, Chartboost and Supersonic, to the script layer. onCreate starts Chartboost
 * and sets up Supersonic interstitials and rewarded video under a user id taken from the
 * fragment's combo id. The other lifecycle hooks pass activity events on to the SDKs.
 * executeFunction maps script commands to SDK calls and returns their answers as strings. The
 * listener callbacks send SDK events back as "Supersonic_"-prefixed actions, with errors and
 * placements turned into small JSON objects. onCreate must run before any command or resume/pause
 * event, because mSupersonic stays null until then.
 */
package com.taldevik.acecasino.cocos;

import android.app.Activity;

import com.telvator.cocos.lib.plugin.NativePlugin;
import com.chartboost.sdk.Chartboost;
import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.Main;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SupersonicPlugin extends NativePlugin implements InterstitialListener, RewardedVideoListener {
    public static final String TAG = "Supersonic";

    //Supersonic Credentials
    private static final String SUPERSONIC_DEV_CREDENTIALS = "YOUR_SUPERSONIC_DEV_APP_KEY";
    private static final String SUPERSONIC_PROD_CREDENTIALS = "YOUR_SUPERSONIC_PROD_APP_KEY";

    /**
     * Null from construction until onCreate, yet onResume, onPause and every Supersonic command
     * dereference it.
     */
    private Supersonic mSupersonic;

    public SupersonicPlugin() {
        mSupersonic = null;
    }

    @Override
    public void onCreate( final Activity main) {

        //Call onCreate FIRST before anything
        Chartboost.startWithAppId(main, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        Chartboost.onCreate(main);

        // The dev or prod key is chosen from the activity, which must be a Main for the cast to
        // succeed; the same key serves both ad formats.
        String interstitialCredentials = ((Main)main).isDevSite() ? SUPERSONIC_DEV_CREDENTIALS : SUPERSONIC_PROD_CREDENTIALS;

        //Supersonic user id comes from the current combo id
        CasinoCocosFragment fc = (CasinoCocosFragment)this.cocos;
        // Keeps only the part before the first dot, e.g. combo "12345.7" gives user id "12345"; a
        // combo with no dot is used whole.
        String userID = fc.getComboID().split("\\.")[0]; //just the base

        this.mSupersonic = SupersonicFactory.getInstance();

        //Init Interstitial
        this.mSupersonic.setInterstitialListener(this);
        this.mSupersonic.initInterstitial (main, interstitialCredentials, userID);

        //Init RV
        this.mSupersonic.setRewardedVideoListener(this);
        this.mSupersonic.initRewardedVideo (main, interstitialCredentials, userID);

    }


    @Override
    public void onStart(Activity main) {
        // onStart and onStop reach only Chartboost; Supersonic gets just the resume and pause
        // events.
        Chartboost.onStart(main);
    }

    @Override
    public void onResume(Activity main) {
        Chartboost.onResume(main);

        this.mSupersonic.onResume(main);
    }

    @Override
    public void onPause(Activity main) {
        Chartboost.onPause(main);

        this.mSupersonic.onPause(main);
    }

    @Override
    public void onStop(Activity main) {
        Chartboost.onStop(main);
    }

    @Override
    public void onDestroy(Activity main) {
        // Call the Chartboost onDestroy() method.
        Chartboost.onDestroy(main);
    }


    /**
     * Returns null for commands that only trigger an SDK action, and "true"/"false" or JSON text
     * for queries. args.toString() is used directly as the location or placement name, so a JSON
     * array argument would keep its brackets.
     */
    @Override
    public String executeFunction( String action, Object args ) throws JSONException {
        String result = null;
        switch (action) {

            //Chartboost
            case "cacheInterstitialChartboost":
                // Chartboost's location name comes straight from args, both for caching here and
                // for showing below.
                Chartboost.cacheInterstitial(args.toString());
                break;

            case "showInterstitialChartboost":
                Chartboost.showInterstitial(args.toString());
                break;

            /** Interstitial
            *
            */
            case "loadInterstitial":
                // Takes no argument; readiness is reported later through onInterstitialReady.
                mSupersonic.loadInterstitial();
                break;

            case "showInterstitial":
                mSupersonic.showInterstitial(args.toString());
                break;

            case "isInterstitialAvailable":
                result = String.valueOf(this.mSupersonic.isInterstitialReady());
                break;

            case "isInterstitialPlacementCapped":
                result = String.valueOf(this.mSupersonic.isInterstitialPlacementCapped(args.toString()));
                break;

            /** Rewarded Video
            *
            */
            case "showRewardedVideo":
                this.mSupersonic.showRewardedVideo(args.toString());
                break;

            case "isRewardedVideoAvailable":
                result = String.valueOf(this.mSupersonic.isRewardedVideoAvailable());
                break;

            case "isRewardedVideoPlacementCapped":
                result = String.valueOf(this.mSupersonic.isRewardedVideoPlacementCapped(args.toString()));
                break;

            case "getRewardedVideoPlacementInfo":
                Placement placement = this.mSupersonic.getRewardedVideoPlacementInfo(args.toString());
                // A null placement still yields "{}", since getPlacementJSON returns an empty
                // object in that case.
                result = getPlacementJSON(placement).toString();
                break;

            default:
                // Unknown commands are only logged, and they return null just like the action-only
                // commands.
                DbgUtils.logf( "SupersonicPlugin.executeFunction() unknown command: %s", action );
                break;
        }

        return result;
    }

    /**
     * Builds {placementName, rewardName, rewardAmount}; a failed put is logged and leaves a partly
     * filled object.
     */
    private JSONObject getPlacementJSON(Placement placement) {
        JSONObject placementJSON = new JSONObject ();

        if (placement != null) {
            try {
                placementJSON.put("placementName", placement.getPlacementName());
                placementJSON.put("rewardName", placement.getRewardName());
                placementJSON.put("rewardAmount", placement.getRewardAmount());
            } catch (JSONException e) {
                DbgUtils.loge(e);
            }
        }

        return placementJSON;
    }

    /**
     * Builds {code, message}, or {} for a null error, so script handlers always receive an object.
     */
    private JSONObject getErrorJSON(SupersonicError error) {
        JSONObject errJSON = new JSONObject ();

        if (error != null) {
            try {
                errJSON.put("code", error.getErrorCode());
                errJSON.put("message", error.getErrorMessage());
            } catch (JSONException e) {
                DbgUtils.loge(e);
            }
        }

        return errJSON;
    }



    /**
     * Init results are not passed on; the script side learns of availability only through
     * onInterstitialReady and onVideoAvailabilityChanged.
     */
    @Override
    public void onInterstitialInitSuccess() {

        // Not needed, JS not involved
    }

    @Override
    public void onInterstitialInitFailed(SupersonicError supersonicError) {
        //Not needed, JS not involved
    }

    @Override
    public void onInterstitialReady() {
        // Each SDK event becomes a fixed "Supersonic_" action name, and the script side must
        // listen for exactly these strings.
        this.cocos.performAction("Supersonic_onInterstitialReady");
    }

    @Override
    public void onInterstitialLoadFailed(SupersonicError supersonicError) {
        this.cocos.performAction("Supersonic_onInterstitialLoadFailed", getErrorJSON(supersonicError));
    }

    @Override
    public void onInterstitialShowSuccess() {
        this.cocos.performAction("Supersonic_onInterstitialShowSuccess");
    }

    @Override
    public void onInterstitialShowFailed(SupersonicError supersonicError) {
        this.cocos.performAction("Supersonic_onInterstitialShowFailed", getErrorJSON(supersonicError));
    }

    @Override
    public void onInterstitialOpen() {
        this.cocos.performAction("Supersonic_onInterstitialOpen");
    }

    @Override
    public void onInterstitialClose() {
        this.cocos.performAction("Supersonic_onInterstitialClose");
    }

    @Override
    public void onInterstitialClick() {
        this.cocos.performAction("Supersonic_onInterstitialClick");
    }


    @Override
    public void onRewardedVideoInitSuccess() {
        //Not needed, JS not involved
    }

    @Override
    public void onRewardedVideoInitFail(SupersonicError supersonicError) {
        //Not needed, JS not involved
    }

    @Override
    public void onVideoAvailabilityChanged(boolean b) {
        // The availability boolean is passed as the action's data, with no JSON wrapping.
        this.cocos.performAction("Supersonic_onVideoAvailabilityChanged", b);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        this.cocos.performAction("Supersonic_onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        this.cocos.performAction("Supersonic_onRewardedVideoAdClosed");
    }

    @Override
    public void onRewardedVideoShowFail(SupersonicError supersonicError) {
        this.cocos.performAction("Supersonic_onRewardedVideoShowFail", getErrorJSON(supersonicError));
    }

    @Override
    public void onVideoStart() {
        this.cocos.performAction("Supersonic_onVideoStart");
    }

    @Override
    public void onVideoEnd() {
        this.cocos.performAction("Supersonic_onVideoEnd");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // The reward is sent in the same JSON shape that getRewardedVideoPlacementInfo returns.
        this.cocos.performAction("Supersonic_onRewardedVideoAdRewarded", getPlacementJSON(placement));
    }
}
