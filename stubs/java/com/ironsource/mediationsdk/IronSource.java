package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.Calls;

/**
 * Stand-in for the ironSource mediation SDK's IronSource (the vendor SDK can't be had here): no
 * network and no ads drawn. Every call is recorded in standin.Calls; listeners are answered on the
 * main thread. loadInterstitial makes one interstitial ready, showInterstitial uses it up (or fails
 * when none is loaded). A rewarded video is available from init on and stays available after a show.
 * Reward rule: the reward a test set for that placement with setPlacementReward, else "coins" x 1.
 * A placement is capped only after a test called capPlacement for it. Neither is called by main code.
 */
public class IronSource
{
    private static final int ERROR_NO_INTERSTITIAL = 1;
    private static final int ERROR_NO_REWARDED_VIDEO = 2;

    private static final String DEFAULT_REWARD_NAME = "coins";
    private static final int DEFAULT_REWARD_AMOUNT = 1;

    private static LevelPlayInterstitialListener interstitialListener;
    private static LevelPlayRewardedVideoListener rewardedVideoListener;
    private static AdInfo loadedInterstitial;
    private static AdInfo availableRewardedVideo;
    private static final Map<String, Placement> rewards = new HashMap<>();
    private static final Set<String> capped = new HashSet<>();

    private IronSource() {}

    public static synchronized void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        Calls.record("IronSource.setLevelPlayInterstitialListener");
        interstitialListener = listener;
    }

    public static synchronized void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        Calls.record("IronSource.setLevelPlayRewardedVideoListener");
        rewardedVideoListener = listener;
    }

    public static void setMetaData(String key, String value) {
        Calls.record("IronSource.setMetaData " + key + " " + value);
    }

    public static void setConsent(boolean consent) {
        Calls.record("IronSource.setConsent " + consent);
    }

    public static void setUserId(String userId) {
        Calls.record("IronSource.setUserId " + userId);
    }

    public static synchronized void init(Activity activity, String appKey, InitializationListener listener) {
        Calls.record("IronSource.init " + appKey);
        if (listener != null) {
            onMain(listener::onInitializationComplete);
        }
        if (availableRewardedVideo == null) {
            final AdInfo ad = new AdInfo("rewarded_video", UUID.randomUUID().toString());
            availableRewardedVideo = ad;
            final LevelPlayRewardedVideoListener l = rewardedVideoListener;
            if (l != null) {
                onMain(() -> l.onAdAvailable(ad));
            }
        }
    }

    /**
     * Only recorded, here and in onPause; the SDK uses these calls to follow the activity's
     * lifecycle.
     */
    public static void onResume(Activity activity) {
        Calls.record("IronSource.onResume");
    }

    public static void onPause(Activity activity) {
        Calls.record("IronSource.onPause");
    }

    public static synchronized void loadInterstitial() {
        Calls.record("IronSource.loadInterstitial");
        final AdInfo ad = new AdInfo("interstitial", UUID.randomUUID().toString());
        loadedInterstitial = ad;
        final LevelPlayInterstitialListener l = interstitialListener;
        if (l != null) {
            onMain(() -> l.onAdReady(ad));
        }
    }

    public static synchronized boolean isInterstitialReady() {
        Calls.record("IronSource.isInterstitialReady");
        return loadedInterstitial != null;
    }

    public static synchronized void showInterstitial(String placementName) {
        Calls.record("IronSource.showInterstitial " + placementName);
        final LevelPlayInterstitialListener l = interstitialListener;
        final AdInfo ad = loadedInterstitial;
        loadedInterstitial = null;
        if (l == null) {
            return;
        }
        if (ad == null) {
            final IronSourceError error = new IronSourceError(ERROR_NO_INTERSTITIAL,
                    "Interstitial show failed for placement " + placementName + ": no interstitial is loaded");
            onMain(() -> l.onAdShowFailed(error, new AdInfo("interstitial", null)));
            return;
        }
        // Nothing is drawn: opened, show-succeeded and closed run back to back in one main-thread
        // task. The SDK shows the ad and calls closed when the user dismisses it.
        onMain(() -> {
            l.onAdOpened(ad);
            l.onAdShowSucceeded(ad);
            l.onAdClosed(ad);
        });
    }

    public static synchronized boolean isInterstitialPlacementCapped(String placementName) {
        Calls.record("IronSource.isInterstitialPlacementCapped " + placementName);
        return capped.contains(placementName);
    }

    public static synchronized boolean isRewardedVideoAvailable() {
        Calls.record("IronSource.isRewardedVideoAvailable");
        return availableRewardedVideo != null;
    }

    public static synchronized void showRewardedVideo(String placementName) {
        Calls.record("IronSource.showRewardedVideo " + placementName);
        final LevelPlayRewardedVideoListener l = rewardedVideoListener;
        final AdInfo ad = availableRewardedVideo;
        if (l == null) {
            return;
        }
        if (ad == null) {
            final IronSourceError error = new IronSourceError(ERROR_NO_REWARDED_VIDEO,
                    "Rewarded video show failed for placement " + placementName + ": no rewarded video is available");
            onMain(() -> l.onAdShowFailed(error, new AdInfo("rewarded_video", null)));
            return;
        }
        final Placement placement = placementFor(placementName);
        // No video plays: opened, rewarded and closed are posted together as one main-thread task,
        // and availableRewardedVideo is left set.
        onMain(() -> {
            l.onAdOpened(ad);
            l.onAdRewarded(placement, ad);
            l.onAdClosed(ad);
        });
    }

    public static synchronized boolean isRewardedVideoPlacementCapped(String placementName) {
        Calls.record("IronSource.isRewardedVideoPlacementCapped " + placementName);
        return capped.contains(placementName);
    }

    /**
     * Never null: an unknown placement gets the default reward. The SDK returns null for a
     * placement it does not know.
     */
    public static synchronized Placement getRewardedVideoPlacementInfo(String placementName) {
        Calls.record("IronSource.getRewardedVideoPlacementInfo " + placementName);
        return placementFor(placementName);
    }

    /**
     * Only records the call; the SDK opens its test suite screen.
     */
    public static void launchTestSuite(Context context) {
        Calls.record("IronSource.launchTestSuite");
    }

    /** For tests only: the reward that placement gives from now on. */
    public static synchronized void setPlacementReward(String placementName, String rewardName, int rewardAmount) {
        rewards.put(placementName, new Placement(placementName, rewardName, rewardAmount));
    }

    /** For tests only: that placement reads as capped from now on. */
    public static synchronized void capPlacement(String placementName) {
        capped.add(placementName);
    }

    private static void onMain(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    private static Placement placementFor(String placementName) {
        Placement set = rewards.get(placementName);
        return set != null ? set : new Placement(placementName, DEFAULT_REWARD_NAME, DEFAULT_REWARD_AMOUNT);
    }
}
