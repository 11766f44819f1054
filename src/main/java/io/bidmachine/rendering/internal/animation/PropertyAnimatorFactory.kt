/*
 * Builds configured ViewPropertyAnimator instances from the per-event AnimationParams map given at
 * construction. Each animator drives a view toward a target AnimationState with that event's
 * duration and easing.
 */
package io.bidmachine.rendering.internal.animation

import android.animation.TimeInterpolator
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import io.bidmachine.rendering.model.AnimationEventType
import io.bidmachine.rendering.model.AnimationFunctionType
import io.bidmachine.rendering.model.AnimationParams

class PropertyAnimatorFactory(
    private val params: Map<AnimationEventType, AnimationParams>,
) {

    fun animate(
        view: View,
        eventType: AnimationEventType,
        targetValues: AnimationState,
    ): ViewPropertyAnimator? {
        // Returns null when the map has no entry for the event, so callers must handle a missing
        // animation. Otherwise the view's animator gets the target alpha and translations, the
        // params duration and a matching interpolator.
        return params[eventType]?.let { params ->
            view.animate()
                .alpha(targetValues.alpha)
                .translationX(targetValues.translationX)
                .translationY(targetValues.translationY)
                .setDuration(params.duration)
                .withStartAction(::onStartAction)
                .apply {
                    interpolator = createInterpolator(params.function)
                }
        }
    }

    // No-op start action
    private fun onStartAction() {
    }

    private fun createInterpolator(type: AnimationFunctionType?): TimeInterpolator {
        // A null function, or any type without its own branch, falls back to linear timing.
        return when (type) {
            AnimationFunctionType.EaseIn -> AccelerateInterpolator()
            AnimationFunctionType.EaseOut -> DecelerateInterpolator()
            AnimationFunctionType.EaseInOut -> AccelerateDecelerateInterpolator()
            else -> LinearInterpolator() // Linear
        }
    }

}
