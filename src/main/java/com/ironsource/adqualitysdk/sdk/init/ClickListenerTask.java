/*
 * Holds one click's holder and view until TaskDispatcher runs execute. execute then forwards them
 * to the listener wrapped by the owning ClickListenerWrapper, so the click is handled after the
 * original onClick has returned.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.view.View;

final class ClickListenerTask extends BaseTask
{

    private ClickListenerHolder holder;
    private ClickListenerWrapper owner;
    private View view;

    ClickListenerTask(
            ClickListenerWrapper owner,
            ClickListenerHolder holder,
            View view)
    {
        this.owner = owner;
        this.holder = holder;
        this.view = view;
    }

    @Override
    public final void execute()
    {
        this.owner.listener.onClick(this.holder, this.view);
    }
}
