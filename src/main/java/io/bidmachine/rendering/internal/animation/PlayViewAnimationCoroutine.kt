/*
 * Plays a view animation for an event through the controller and forwards the target's strategy
 * and the optional start and end callbacks. If the target holds no view, it returns before any
 * callback can run.
 */
package io.bidmachine.rendering.internal.animation

import io.bidmachine.rendering.internal.ViewAnimationTarget
import io.bidmachine.rendering.model.AnimationEventType
import kotlinx.coroutines.CoroutineScope

internal class PlayViewAnimationCoroutine(
    private val target: ViewAnimationTarget,
    private val controller: AnimationController,
    private val eventType: AnimationEventType,
    private val onStart: Runnable?,
    private val onEnd: Runnable?
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        val view = target.view ?: return
        controller.playViewAnimation(view, eventType, target.strategy, onStart, onEnd)
    }
}
