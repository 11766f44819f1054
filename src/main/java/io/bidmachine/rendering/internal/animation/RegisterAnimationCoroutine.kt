/*
 * Stores an animation in the controller's map under the view's id. Any animation already kept for
 * that id is replaced without being cancelled.
 */
package io.bidmachine.rendering.internal.animation

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class RegisterAnimationCoroutine(
    private val controller: AnimationController,
    private val view: View,
    private val animation: ActiveAnimation
) {

    suspend fun runOnScope(scope: CoroutineScope) {
        controller.animations[view.id] = animation
    }
}
