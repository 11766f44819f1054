/*
 * Deferred form of one AttachStateListener dispatch. It keeps the chosen attach or detach function
 * and its finished argument list, and when TaskDispatcher runs execute it calls that function with
 * the owning listener's callback and function context.
 */
package com.ironsource.adqualitysdk.sdk.init;

import java.util.List;

final class AttachStateTask extends BaseTask
{

    private List args;
    private BridgeFunction function;
    private AttachStateListener owner;

    AttachStateTask(
            AttachStateListener owner,
            BridgeFunction function,
            List args)
    {
        this.owner = owner;

        this.function = function;
        this.args = args;
    }

    @Override
    public final void execute()
    {
        this.function.call(owner.callback, this.owner.functionContext, args);
    }
}
