/*
 * Starts the animation for an event on the target's group through the controller and passes along
 * the optional start and end callbacks. When the target has no group it returns early, so neither
 * callback runs.
 */
package io.bidmachine.rendering.internal.animation

import io.bidmachine.rendering.internal.GroupAnimationTarget
import io.bidmachine.rendering.model.AnimationEventType
import kotlinx.coroutines.CoroutineScope

internal class PlayGroupAnimationCoroutine(
    private val target: GroupAnimationTarget,
    private val controller: AnimationController,
    private val eventType: AnimationEventType,
    private val onStart: Runnable?,
    private val onEnd: Runnable?
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        val group = target.group ?: return
        controller.playGroupAnimation(group, eventType, true, onStart, onEnd)
    }
}
