/*
 * A script bridge handler that ignores its arguments and context and returns the bridge's
 * getStatus result.
 */
package com.ironsource.adqualitysdk.sdk.init;

import java.util.List;

final class BridgeStatusHandler
        implements ScriptBridge.BridgeHandler
{
    private ScriptBridge bridge;

    BridgeStatusHandler(ScriptBridge bridge)
    {
        this.bridge = bridge;
    }

    @Override
    public final Object handle(List<Object> args, Context2 context)
    {
        return bridge.getStatus();
    }
}
