/*
 * Hides the target's group through the controller. It returns without calling the controller when
 * the target holds no group.
 */
package io.bidmachine.rendering.internal.animation

import io.bidmachine.rendering.internal.GroupAnimationTarget
import kotlinx.coroutines.CoroutineScope

internal class HideGroupCoroutine(
    private val target: GroupAnimationTarget,
    private val controller: AnimationController
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        val group = target.group ?: return
        controller.hideGroup(group)
    }
}
