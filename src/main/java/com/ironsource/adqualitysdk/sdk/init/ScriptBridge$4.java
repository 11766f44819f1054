package com.ironsource.adqualitysdk.sdk.init;

import java.util.List;

final class ScriptBridge$4
        implements ScriptBridge.BridgeHandler
{
    private ScriptBridge bridge;

    ScriptBridge$4(ScriptBridge bridge)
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
