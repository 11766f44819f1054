/*
 * Holds one touch's holder, view and a copied MotionEvent until TaskDispatcher runs execute.
 * execute calls onTouch on the listener kept by the owning TouchListenerWrapper and then recycles
 * the event copy.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.view.MotionEvent;
import android.view.View;

final class TouchListenerTask extends BaseTask
{

    private TouchListenerHolder holder;
    private TouchListenerWrapper owner;
    private View view;
    private MotionEvent event;

    TouchListenerTask(
            TouchListenerWrapper owner,
            TouchListenerHolder holder,
            View view,
            MotionEvent event)
    {
        this.owner = owner;
        this.holder = holder;
        this.view = view;
        this.event = event;
    }

    @Override
    public final void execute()
    {
        this.owner.listener.onTouch(this.holder, this.view, this.event);
        // The event is the copy made by TouchListenerWrapper, so recycling it returns only that
        // copy to the pool; the listener must not keep the event after onTouch returns.
        this.event.recycle();
    }

}
