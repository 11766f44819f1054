/*
 * Wraps a SeekListenerHolder.Listener so that each onSeekComplete is posted to TaskDispatcher as a
 * SeekListenerTask instead of calling the wrapped listener at once.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.media.MediaPlayer;

final class SeekListenerWrapper implements SeekListenerHolder.Listener
{

    final SeekListenerHolder.Listener listener;

    SeekListenerWrapper(SeekListenerHolder.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void onSeekComplete(final SeekListenerHolder holder, final MediaPlayer player)
    {
        TaskDispatcher.post(new SeekListenerTask(this, holder, player));
    }

}
