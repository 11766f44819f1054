/*
 * Stores the String argument picked by ScriptBridge.getArgument, then returns
 * ScriptBridge.snapshot of the bridge, so the snapshot already includes that store.
 */
package com.ironsource.adqualitysdk.sdk.init;

import java.util.List;

final class BridgeStoreHandler
        implements ScriptBridge.BridgeHandler
{
    private ScriptBridge bridge;

    BridgeStoreHandler(ScriptBridge bridge)
    {
        this.bridge = bridge;
    }

    @Override
    public final Object handle(List<Object> args, Context2 context)
    {
        bridge.store((String)ScriptBridge.getArgument(args, String.class));
        return ScriptBridge.snapshot(bridge);
    }
}
