/*
 * Shows the target's view with an event that AnimationEventResolver picks from the animation type
 * and the reverse flag. When the target has no view it returns before resolving the event.
 */
package io.bidmachine.rendering.internal.animation

import io.bidmachine.rendering.internal.ViewAnimationTarget
import kotlinx.coroutines.CoroutineScope

internal class ShowViewCoroutine(
    private val target: ViewAnimationTarget,
    private val controller: AnimationController,
    private val reverse: Boolean
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        val view = target.view ?: return
        val event = AnimationEventResolver.resolve(target.animationType, reverse)
        controller.showView(view, event)
    }
}
