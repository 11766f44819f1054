/*
 * Wraps a PreparedListenerHolder.Listener so that each onPrepared is posted to TaskDispatcher as a
 * PreparedListenerTask instead of calling the wrapped listener at once.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.media.MediaPlayer;

final class PreparedListenerWrapper implements PreparedListenerHolder.Listener
{

    final PreparedListenerHolder.Listener listener;

    PreparedListenerWrapper(PreparedListenerHolder.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void onPrepared(final PreparedListenerHolder holder, final MediaPlayer player)
    {
        TaskDispatcher.post(new PreparedListenerTask(this, holder, player));
    }
}
