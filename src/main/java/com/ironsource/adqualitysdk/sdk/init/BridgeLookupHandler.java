/*
 * Returns ScriptBridge.lookup of the first argument, cast to String; an empty list or a non-String
 * first argument makes the call throw.
 */
package com.ironsource.adqualitysdk.sdk.init;

import java.util.List;

final class BridgeLookupHandler implements ScriptBridge.BridgeHandler {
    private ScriptBridge bridge;

    BridgeLookupHandler(ScriptBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final Object handle(List<Object> args, Context2 context) {
        return ScriptBridge.lookup(bridge, (String) args.get(0));
    }
}
