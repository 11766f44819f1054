/*
 * Holds one prepared event's holder and player until TaskDispatcher runs execute. execute then
 * calls onPrepared on the listener kept by the owning PreparedListenerWrapper, outside the
 * original callback.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.media.MediaPlayer;

final class PreparedListenerTask extends BaseTask
{

    private PreparedListenerHolder holder;
    private PreparedListenerWrapper owner;
    private MediaPlayer player;

    PreparedListenerTask(
            PreparedListenerWrapper owner,
            PreparedListenerHolder holder,
            MediaPlayer player)
    {
        this.owner = owner;
        this.holder = holder;
        this.player = player;
    }

    @Override
    public final void execute()
    {
        this.owner.listener.onPrepared(this.holder, this.player);
    }
}
