/*
 * Cancels each animation held in the controller's view-id map, then clears the map so later
 * lookups by view id find nothing.
 */
package io.bidmachine.rendering.internal.animation

import kotlinx.coroutines.CoroutineScope

internal class CancelAllAnimationsCoroutine(
    private val controller: AnimationController
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        controller.animations.values.forEach(ActiveAnimation::cancel)
        controller.animations.clear()
    }
}
