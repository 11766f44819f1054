/*
 * Adapts a bridge function to an Android BroadcastReceiver. Each broadcast becomes a call with the
 * receiver, context and intent first, then extraArgs. In direct mode the call happens inside
 * onReceive. Otherwise a BroadcastTask is posted, and it later uses the static dispatch, which
 * builds the same list the same way.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

final class BroadcastReceiverBridge extends BroadcastReceiver
{
    private ViewListenerFactory owner;
    // true: call the function on the receiving thread; false: post it as a task
    private boolean direct;
    /**
     * Package-visible so that BroadcastTask can hand them to dispatch when it runs.
     */
    final BridgeFunction function;
    final FunctionCallback callback;
    final FunctionContext functionContext;
    final List extraArgs;

    BroadcastReceiverBridge(ViewListenerFactory owner, boolean direct, BridgeFunction function, FunctionCallback callback, FunctionContext functionContext, List extraArgs)
    {

        this.owner = owner;
        this.direct = direct;
        this.function = function;
        this.callback = callback;
        this.functionContext = functionContext;
        this.extraArgs = extraArgs;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (direct) {
            List args = ViewListenerFactory.concatArgs(extraArgs, new Object[]{this, context, intent});
            function.call(callback, functionContext, args);
        } else {
            // Only the context and intent are captured here; the function, callback and extras are
            // read from this receiver when the task executes.
            TaskDispatcher.post(new BroadcastTask(this, context, intent));
        }
    }

    /**
     * Static so that the direct and posted paths produce identical argument lists from the same
     * fields.
     */
    static void dispatch(
            BroadcastReceiverBridge receiver,
            BridgeFunction function,
            FunctionCallback callback,
            FunctionContext functionContext,
            List extraArgs,
            Context context,
            Intent intent
    ) {
        List args = ViewListenerFactory.concatArgs(extraArgs, new Object[]{receiver, context, intent});
        function.call(callback, functionContext, args);
    }
}
