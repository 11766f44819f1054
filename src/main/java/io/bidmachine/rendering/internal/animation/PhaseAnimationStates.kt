/*
 * Supplies start and end animation states for a whole ad phase view from AdPhaseParams. Offsets
 * are measured from the view itself rather than from layout params. Appear starts fully opaque at
 * zero translation and ends at the Appear style's state. Disappear starts from the Disappear
 * style's state with its direction inverted, and it ends at a state built from the view.
 * computeStyleState picks the style, and computeDirectionalState turns a slide direction into a
 * full-size offset.
 */
package io.bidmachine.rendering.internal.animation

import android.view.View
import io.bidmachine.rendering.model.AdPhaseParams
import io.bidmachine.rendering.model.AnimationDirectionType
import io.bidmachine.rendering.model.AnimationEventType
import io.bidmachine.rendering.model.AnimationEventType.Appear
import io.bidmachine.rendering.model.AnimationEventType.Disappear
import io.bidmachine.rendering.model.AnimationStyleType

class PhaseAnimationStates(
    private val phaseParams: AdPhaseParams,
) : AnimationStrategy {

    override fun computeStartState(view: View, eventType: AnimationEventType) = when (eventType) {
        Appear -> AnimationState(alpha = 1f, translationX = 0f, translationY = 0f)
        Disappear -> {
            val params = phaseParams.animationParams[eventType]
            // Inverting the direction makes Disappear begin from the side opposite its configured
            // direction. Missing params fall through to a state built from the view.
            val direction = params?.directionOrDefault?.inverted()
            computeStyleState(view, params?.style, direction)
        }
    }

    override fun computeEndState(view: View, eventType: AnimationEventType) =
        when (eventType) {
            Appear -> {
                val params = phaseParams.animationParams[eventType]
                computeStyleState(view, params?.style, params?.directionOrDefault)
            }
            Disappear -> AnimationState(view)
        }

    private fun computeStyleState(
        view: View,
        style: AnimationStyleType?,
        direction: AnimationDirectionType?,
    ): AnimationState = when (style) {
        AnimationStyleType.Fade -> {
            AnimationState(
                alpha = 0f,
                translationX = view.translationX,
                translationY = view.translationY
            )
        }
        AnimationStyleType.Slide -> {
            if (direction != null) {
                computeDirectionalState(view, direction)
            } else {
                AnimationState(view)
            }
        }
        else -> {
            AnimationState(view)
        }
    }

    private fun computeDirectionalState(view: View, direction: AnimationDirectionType): AnimationState {
        // Uses the measured size, so before a measure pass both offsets are 0. Left moves by
        // +width and Right by -width; for example, a view 300 px wide gives 300 or -300. Top and
        // Bottom use the height in the same way.
        val width = view.measuredWidth.toFloat()
        val translationX = when (direction) {
            AnimationDirectionType.Left -> width
            AnimationDirectionType.Right -> -width
            else -> view.translationX
        }
        val height = view.measuredHeight.toFloat()
        val translationY = when (direction) {
            AnimationDirectionType.Top -> height
            AnimationDirectionType.Bottom -> -height
            else -> view.translationY
        }
        return AnimationState(
            alpha = view.alpha,
            translationX = translationX,
            translationY = translationY,
        )
    }

}
