package com.taldevik.acecasino;

import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginUtil;

import org.json.JSONObject;

/**
 * Registered as "BigFishSDK". Deep links arrive before any plugin exists, so handleDeepLink is
 * static and hands the link straight to the scripts.
 */
public class BigFishSDKPlugin extends NativePlugin {

  BigFishSDKPlugin(Main main) {
    super(main);
  }

  /**
   * payload holds "deepLink" (the URL) and "conversionData" ({"link": URL}); the scripts receive
   * it whole as the "handleDeepLink" action.
   */
  public static void handleDeepLink(JSONObject payload, Main activity) {
    PluginUtil.log("BigFishSDKPlugin.handleDeepLink " + payload.optString("deepLink"));
    activity.performAction("handleDeepLink", payload);
  }
}
