/*
 * Plays the animation registered under the view's id with the given event type and callbacks. A
 * reverse run waits for layout first.
 */
package io.bidmachine.rendering.internal.animation

import android.view.View
import io.bidmachine.rendering.model.AnimationEventType
import io.bidmachine.util.awaitLayout
import kotlinx.coroutines.CoroutineScope

internal class StartAnimationCoroutine(
    private val controller: AnimationController,
    private val view: View,
    private val onStart: Runnable?,
    private val onEnd: Runnable?,
    private val reverse: Boolean,
    private val eventType: AnimationEventType
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        // The entry is found by view.id, so views with the same id share a single map entry.
        val target = controller.animations[view.id]
        if (target == null) {
            // No animation registered for this view: still report start and end
            onStart?.run()
            onEnd?.run()
        } else {
            // On a reverse run, play waits until the view has been laid out, and only then are the
            // callbacks handed to the animation.
            if (reverse) view.awaitLayout()
            target.play(view, eventType, onStart, onEnd)
        }
    }
}
