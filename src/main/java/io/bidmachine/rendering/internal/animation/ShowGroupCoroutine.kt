/*
 * Shows the target's group with an event that AnimationEventResolver picks from the target's
 * animation type. When the target has no group it returns before resolving the event.
 */
package io.bidmachine.rendering.internal.animation

import io.bidmachine.rendering.internal.GroupAnimationTarget
import kotlinx.coroutines.CoroutineScope

internal class ShowGroupCoroutine(
    private val target: GroupAnimationTarget,
    private val controller: AnimationController
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        val group = target.group ?: return
        val event = AnimationEventResolver.resolve(target.animationType)
        controller.showGroup(group, event)
    }
}
