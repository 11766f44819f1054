/*
 * Plays the given event on the target's group through the controller. When no group is set it
 * returns early and the controller is never called.
 */
package io.bidmachine.rendering.internal.animation

import io.bidmachine.rendering.internal.GroupAnimationTarget
import io.bidmachine.rendering.model.AnimationEventType
import kotlinx.coroutines.CoroutineScope

internal class PlayGroupEventCoroutine(
    private val target: GroupAnimationTarget,
    private val controller: AnimationController,
    private val eventType: AnimationEventType
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        val group = target.group ?: return
        controller.playGroupEvent(group, eventType, true)
    }
}
