package com.ironsource.adqualitysdk.sdk.init;

import java.util.List;

final class ScriptBridge$2
        implements ScriptBridge.BridgeHandler
{
    private ScriptBridge bridge;

    ScriptBridge$2(ScriptBridge bridge)
    {
        this.bridge = bridge;
    }

    @Override
    public final Object handle(List<Object> args, Context2 context)
    {
        return bridge.getStatus();
    }
}
