/*
 * Wraps an ErrorListenerHolder.Listener so that each onError is posted to TaskDispatcher as an
 * ErrorListenerTask instead of calling the wrapped listener at once.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.media.MediaPlayer;

final class ErrorListenerWrapper implements ErrorListenerHolder.Listener
{

    final ErrorListenerHolder.Listener listener;

    ErrorListenerWrapper(ErrorListenerHolder.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public final boolean onError(final ErrorListenerHolder holder, final MediaPlayer mp, final int what, final int extra)
    {
        TaskDispatcher.post(new ErrorListenerTask(this, holder, mp, what, extra));
        // Returns false before the wrapped listener has run, so that listener's own boolean result
        // is never passed back to the caller.
        return false;
    }
}
