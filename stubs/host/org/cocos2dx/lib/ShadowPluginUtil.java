package org.cocos2dx.lib;

import com.telvator.cobra.PluginUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's side of PluginUtil.onPluginResult: records each plugin result. */
@Implements(PluginUtil.class)
public class ShadowPluginUtil
{
    @Implementation
    protected static void onPluginResult(String callbackId, int status, String message) {
        Cocos2dxEngine.record("pluginResult " + callbackId + " " + status + " " + message);
    }
}
