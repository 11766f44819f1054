/*
 * Every success and error overload builds a PluginResult and funnels into
 * sendPluginResult(PluginResult), so the callback id is attached in one place. Status and data are
 * unpacked from the result there and handed to PluginUtil, which the engine sees as one answer per
 * call.
 */
package com.telvator.cobra;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * Answers one plugin action: each result goes to the engine through PluginUtil.onPluginResult with
 * the callback id the script side gave.
 */
public class CallbackContext
{
    private final Cocos2dxActivity activity;
    private final String callbackId;

    public CallbackContext(Cocos2dxActivity activity, String callbackId) {
        this.activity = activity;
        this.callbackId = callbackId;
    }

    public void sendPluginResult(PluginResult result) {
        // BridgeTest reads these back as "pluginResult id status data", so error() with no message
        // arrives as 2 "Error".
        PluginUtil.onPluginResult(callbackId, result.getStatus(), result.getData());
    }

    public void sendPluginResult(PluginResult.Status status) {
        sendPluginResult(new PluginResult(status));
    }

    public void sendPluginResult(PluginResult.Status status, String data) {
        sendPluginResult(new PluginResult(status, data));
    }

    public void success() {
        sendPluginResult(PluginResult.Status.OK);
    }

    public void success(String message) {
        sendPluginResult(PluginResult.Status.OK, message);
    }

    /**
     * There is no status-and-JSON shortcut like the String one, so this overload builds the
     * PluginResult itself.
     */
    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error() {
        sendPluginResult(PluginResult.Status.ERROR);
    }

    public void error(String message) {
        sendPluginResult(PluginResult.Status.ERROR, message);
    }
}
