package com.taldevik.acecasino;

import com.ironsource.mediationsdk.IronSource;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxScripts;
import org.json.JSONObject;
import org.junit.Test;

import standin.Calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SupersonicTest extends MainTestBase
{
    private void loginWithKey() throws Exception {
        server.setLoginExtras(new JSONObject("{\"enabledFeatures\":{\"SupersonicKey\":\"key-1\"},\"gdprWithdrawn\":true}"));
        startLoggedIn();
        assertTrue(sdkGot("IronSourceAdQuality.initialize"));
    }

    @Test
    public void loginWithKeyInitsIronSourceWithConsentAndUser() throws Exception {
        loginWithKey();
        String cid = main.mLoginResponse.optString("characterID");
        List<String> calls = new ArrayList<>();
        for (String call : Calls.all()) if (call.startsWith("IronSource") && !call.startsWith("IronSource.on")) calls.add(call);
        assertEquals(List.of("IronSource.setLevelPlayInterstitialListener", "IronSource.setLevelPlayRewardedVideoListener",
                "IronSource.setMetaData do_not_sell true", "IronSource.setConsent false", "IronSource.setUserId " + cid,
                "IronSource.init key-1", "IronSourceAdQuality.initialize key-1 " + cid), calls);
    }

    @Test
    public void plainLoginSkipsIronSourceAndTestSuiteAndLogsMintegralInit() {
        startLoggedIn();
        function("Supersonic", "_onLobbyLoadComplete", "null");
        Cocos2dxScripts.settle(200);
        assertTrue(sdkGot("NewRelic.recordBreadcrumb Mintegral init success"));
        assertTrue(sdkGot("FirebaseCrashlytics.log Mintegral init success"));
        for (String call : Calls.all()) assertFalse(call, call.startsWith("IronSource.init") || call.startsWith("IronSource.launchTestSuite"));
    }

    @Test
    public void interstitialsAndRewardedVideosReachTheScripts() throws Exception {
        loginWithKey();
        function("Supersonic", "loadInterstitial", "null");
        assertTrue(engineGot("performAction Supersonic_onInterstitialReady null"));
        assertEquals("true", function("Supersonic", "isInterstitialAvailable", "null"));
        function("Supersonic", "showInterstitial", "\"lobby\"");
        assertTrue(engineGot("performAction Supersonic_onInterstitialClose null"));
        assertTrue(engineCalls().contains("performAction Supersonic_onInterstitialOpen null"));
        assertTrue(engineCalls().contains("performAction Supersonic_onInterstitialShowSuccess null"));
        assertEquals("false", function("Supersonic", "isInterstitialAvailable", "null"));
        function("Supersonic", "showInterstitial", "\"lobby\"");
        assertTrue(engineGot("performAction Supersonic_onInterstitialShowFailed {\"code\":1,\"message\":\"Interstitial show failed for placement lobby: no interstitial is loaded\"}"));

        IronSource.capPlacement("capped-place");
        assertEquals("true", function("Supersonic", "isInterstitialPlacementCapped", "\"capped-place\""));
        assertEquals("false", function("Supersonic", "isInterstitialPlacementCapped", "\"lobby\""));
        assertEquals("true", function("Supersonic", "isRewardedVideoPlacementCapped", "\"capped-place\""));
        assertEquals("false", function("Supersonic", "isRewardedVideoPlacementCapped", "\"lobby\""));

        assertEquals("true", function("Supersonic", "isRewardedVideoAvailable", "null"));
        IronSource.setPlacementReward("gems-place", "gems", 5);
        String gems = "{\"placementName\":\"gems-place\",\"rewardName\":\"gems\",\"rewardAmount\":5}";
        assertEquals(gems, function("Supersonic", "getRewardedVideoPlacementInfo", "\"gems-place\""));
        function("Supersonic", "showRewardedVideo", "\"gems-place\"");
        assertTrue(engineGot("performAction Supersonic_onRewardedVideoAdClosed null"));
        assertTrue(engineCalls().contains("performAction Supersonic_onRewardedVideoAdOpened null"));
        assertTrue(engineCalls().contains("performAction Supersonic_onRewardedVideoAdRewarded " + gems));
    }

    @Test
    public void adminScreenFlagOpensTheTestSuiteOnLobbyLoad() {
        AdminScreenActivity screen = openAdminScreen();
        labelled(screen, "ironSource test suite").performClick();
        startFrom(screen);
        assertTrue(engineGot("runScript "));
        function("Supersonic", "_onLobbyLoadComplete", "null");
        assertTrue(sdkGot("IronSource.launchTestSuite"));
    }

}
