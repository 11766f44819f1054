/*
 * Holds one player error, the holder, player and the two int codes, until TaskDispatcher runs
 * execute. execute then calls onError on the listener kept by the owning ErrorListenerWrapper,
 * with the same values the wrapper received.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.media.MediaPlayer;

final class ErrorListenerTask extends BaseTask
{

    private ErrorListenerHolder holder;
    private ErrorListenerWrapper owner;
    private MediaPlayer player;
    /**
     * Primitive copies, so the codes are fixed at posting time and passed through unchanged.
     */
    private int what;
    private int extra;

    ErrorListenerTask(
            ErrorListenerWrapper owner,
            ErrorListenerHolder holder,
            MediaPlayer mp,
            int what,
            int extra)
    {
        this.owner = owner;
        this.holder = holder;
        this.player = mp;
        this.what = what;
        this.extra = extra;
    }

    @Override
    public final void execute()
    {
        this.owner.listener.onError(this.holder, this.player, this.what, this.extra);
    }
}
