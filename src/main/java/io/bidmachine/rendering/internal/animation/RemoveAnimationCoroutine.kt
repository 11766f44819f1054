/*
 * Removes the animation kept under the view's id and cancels it. A missing entry does nothing
 * because of the safe call.
 */
package io.bidmachine.rendering.internal.animation

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class RemoveAnimationCoroutine(
    private val controller: AnimationController,
    private val view: View
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        controller.animations.remove(view.id)?.cancel()
    }
}
