/*
 * Holds at most one pending deep-link payload in a static field until the scripts can receive it.
 * A second link that arrives before delivery replaces the first, and delivery clears the field so
 * each payload is sent once.
 */
package com.taldevik.acecasino;

import com.telvator.cobra.NativePlugin;
import com.telvator.cobra.PluginUtil;

import org.json.JSONObject;

/**
 * Registered as "BigFishSDK". Deep links arrive before any plugin exists, so handleDeepLink is
 * static and keeps the link until the scripts can take it.
 */
public class BigFishSDKPlugin extends NativePlugin {

  private static JSONObject sDeepLink = null;

  BigFishSDKPlugin(Main main) {
    super(main);
  }

  /**
   * payload holds "deepLink" (the URL) and "conversionData" ({"link": URL}); the scripts receive
   * it whole as the "handleDeepLink" action once main.js has been run (sendDeepLink).
   */
  public static synchronized void handleDeepLink(JSONObject payload, Main activity) {
    PluginUtil.log("BigFishSDKPlugin.handleDeepLink " + payload.optString("deepLink"));
    sDeepLink = payload;
  }

  /** Called by Main.login right after main.js is posted to the GL thread; the link is sent once. */
  static synchronized void sendDeepLink(Main activity) {
    // Both methods synchronize on the class, so a link that arrives during a send waits, then is
    // kept for the next call rather than lost.
    if (sDeepLink == null) return;
    activity.performAction("handleDeepLink", sDeepLink);
    sDeepLink = null;
  }
}
