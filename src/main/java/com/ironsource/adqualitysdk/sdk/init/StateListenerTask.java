/*
 * Deferred call for a StateListener. It keeps a finished argument list and, when TaskDispatcher
 * runs execute, calls the owner's function with the owner's callback and function context.
 */
package com.ironsource.adqualitysdk.sdk.init;

import java.util.List;

final class StateListenerTask extends BaseTask
{
    private StateListener owner;
    private List args;

    StateListenerTask(StateListener owner, List args)
    {
        this.owner = owner;

        this.args = args;
    }

    @Override
    public final void execute()
    {
        this.owner.function.call(owner.callback, this.owner.functionContext, args);
    }
}
