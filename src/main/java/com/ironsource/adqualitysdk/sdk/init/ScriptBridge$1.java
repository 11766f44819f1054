package com.ironsource.adqualitysdk.sdk.init;

import java.util.List;

final class ScriptBridge$1 implements ScriptBridge.BridgeHandler {
    private ScriptBridge bridge;

    ScriptBridge$1(ScriptBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final Object handle(List<Object> args, Context2 context) {
        return ScriptBridge.lookup(bridge, (String) args.get(0));
    }
}
