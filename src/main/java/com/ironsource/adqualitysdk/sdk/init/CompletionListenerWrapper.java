/*
 * Wraps a CompletionListenerHolder.Listener so that each onCompletion is posted to TaskDispatcher
 * as a CompletionListenerTask rather than calling the wrapped listener at once.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.media.MediaPlayer;

final class CompletionListenerWrapper implements CompletionListenerHolder.Listener
{

    final CompletionListenerHolder.Listener listener;

    CompletionListenerWrapper(CompletionListenerHolder.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void onCompletion(final CompletionListenerHolder holder, final MediaPlayer mediaPlayer)
    {
        TaskDispatcher.post(new CompletionListenerTask(this, holder, mediaPlayer));
    }
}
