/*
 * Hides the target's view through the controller. It returns without calling the controller when
 * the target holds no view.
 */
package io.bidmachine.rendering.internal.animation

import io.bidmachine.rendering.internal.ViewAnimationTarget
import kotlinx.coroutines.CoroutineScope

internal class HideViewCoroutine(
    private val target: ViewAnimationTarget,
    private val controller: AnimationController
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        val view = target.view ?: return
        controller.hideView(view)
    }
}
