/*
 * Holds one completion event's holder and player until TaskDispatcher runs execute. execute then
 * calls onCompletion on the listener kept by the owning CompletionListenerWrapper, so playback
 * completion is handled after the original callback has returned.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.media.MediaPlayer;

final class CompletionListenerTask extends BaseTask
{

    private CompletionListenerHolder holder;
    private CompletionListenerWrapper owner;
    private MediaPlayer player;

    CompletionListenerTask(
            CompletionListenerWrapper owner,
            CompletionListenerHolder holder,
            MediaPlayer player)
    {
        this.owner = owner;
        this.holder = holder;
        this.player = player;
    }

    @Override
    public final void execute()
    {
        this.owner.listener.onCompletion(this.holder, this.player);
    }
}
