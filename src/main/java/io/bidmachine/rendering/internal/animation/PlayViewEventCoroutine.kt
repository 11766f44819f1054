/*
 * Plays an event on the target's view through the controller, using the target's strategy. When
 * the target has no view it returns and nothing plays.
 */
package io.bidmachine.rendering.internal.animation

import io.bidmachine.rendering.internal.ViewAnimationTarget
import io.bidmachine.rendering.model.AnimationEventType
import kotlinx.coroutines.CoroutineScope

internal class PlayViewEventCoroutine(
    private val target: ViewAnimationTarget,
    private val controller: AnimationController,
    private val eventType: AnimationEventType
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        val view = target.view ?: return
        controller.playViewEvent(view, eventType, target.strategy)
    }
}
