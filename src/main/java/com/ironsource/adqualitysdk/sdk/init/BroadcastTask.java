/*
 * Carries one broadcast's context and intent until TaskDispatcher runs execute. execute passes
 * them, with the owning receiver's function, callback, context and extra arguments, to
 * BroadcastReceiverBridge.dispatch, so the call happens outside onReceive.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.content.Context;
import android.content.Intent;

final class BroadcastTask extends BaseTask
{
    private Context context;
    private Intent intent;

    private BroadcastReceiverBridge owner;

    BroadcastTask(
            BroadcastReceiverBridge owner,
            Context context,
            Intent intent)
    {
        this.owner = owner;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void execute()
    {
        BroadcastReceiverBridge.dispatch(owner, owner.function, owner.callback, owner.functionContext, owner.extraArgs, context, intent);
    }
}
