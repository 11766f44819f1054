/*
 * Wraps a TouchListenerHolder.Listener so that each touch is posted to TaskDispatcher as a
 * TouchListenerTask carrying its own copy of the event.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.view.MotionEvent;
import android.view.View;

final class TouchListenerWrapper implements TouchListenerHolder.Listener
{

    final TouchListenerHolder.Listener listener;

    TouchListenerWrapper(TouchListenerHolder.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public final boolean onTouch(final TouchListenerHolder holder, final View view, final MotionEvent event)
    {
        // MotionEvent.obtain copies the event because the framework may reuse the original after
        // this callback returns; TouchListenerTask recycles the copy.
        TaskDispatcher.post(new TouchListenerTask(this, holder, view, MotionEvent.obtain(event)));
        // Returns false without waiting for the wrapped listener, so the touch is never reported
        // as consumed here.
        return false;
    }

}
