/*
 * Wraps a ClickListenerHolder.Listener so that each onClick is posted to TaskDispatcher as a
 * ClickListenerTask instead of calling the wrapped listener at once.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.view.View;

final class ClickListenerWrapper implements ClickListenerHolder.Listener
{

    final ClickListenerHolder.Listener listener;

    ClickListenerWrapper(ClickListenerHolder.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void onClick(final ClickListenerHolder holder, final View view)
    {
        TaskDispatcher.post(new ClickListenerTask(this, holder, view));
    }

}
