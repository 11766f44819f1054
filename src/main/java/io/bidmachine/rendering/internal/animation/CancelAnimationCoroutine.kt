/*
 * Looks up the animation registered under the view's id and plays it for the given event type; it
 * does nothing when no animation is registered for that id.
 */
package io.bidmachine.rendering.internal.animation

import android.view.View
import io.bidmachine.rendering.model.AnimationEventType
import io.bidmachine.util.awaitLayout
import kotlinx.coroutines.CoroutineScope

internal class CancelAnimationCoroutine(
    private val controller: AnimationController,
    private val view: View,
    private val reverse: Boolean,
    private val eventType: AnimationEventType
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        val target = controller.animations[view.id] ?: return
        // When reverse is set, play waits until the view has been laid out.
        if (reverse) view.awaitLayout()
        target.play(view, eventType)
    }
}
