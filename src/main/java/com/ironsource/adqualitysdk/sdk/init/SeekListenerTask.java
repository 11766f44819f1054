/*
 * Holds one seek-complete event's holder and player until TaskDispatcher runs execute. execute
 * then calls onSeekComplete on the listener kept by the owning SeekListenerWrapper, after the
 * original callback has returned.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.media.MediaPlayer;

final class SeekListenerTask extends BaseTask
{

    private SeekListenerHolder holder;
    private SeekListenerWrapper owner;
    private MediaPlayer player;

    SeekListenerTask(
            SeekListenerWrapper owner,
            SeekListenerHolder holder,
            MediaPlayer player)
    {
        this.owner = owner;
        this.holder = holder;
        this.player = player;
    }

    @Override
    public final void execute()
    {
        this.owner.listener.onSeekComplete(this.holder, this.player);
    }
}
