/*
 * Supplies start and end animation states for a single ad element, choosing by Appear or Disappear
 * event from the element's AdElementParams. Appear starts from the element's configured opacity
 * and layout translation, and it ends at a state shaped by the Appear animation style. Disappear
 * starts from a state shaped by the Disappear style with its direction inverted, and it ends at
 * the view's current state. Both events share computeStyledState, which hands Slide offsets to
 * computeSlideTranslation. startInvisible forces alpha to 0 wherever the view's current state is
 * reused.
 */
package io.bidmachine.rendering.internal.animation

import android.view.View
import io.bidmachine.rendering.model.AdElementParams
import io.bidmachine.rendering.model.AnimationDirectionType
import io.bidmachine.rendering.model.AnimationEventType
import io.bidmachine.rendering.model.AnimationEventType.Appear
import io.bidmachine.rendering.model.AnimationEventType.Disappear
import io.bidmachine.rendering.model.AnimationStyleType
import io.bidmachine.rendering.model.ElementLayoutParams
import io.bidmachine.rendering.model.SideType

class ElementAnimationStates(
    private val elementParams: AdElementParams,
    private val startInvisible: Boolean,
) : AnimationStrategy {

    /**
     * Snapshot of the view as it stands, except that alpha is reported as 0 when startInvisible is
     * set, so fallback states keep the element hidden.
     */
    private fun currentState(view: View) = AnimationState(
        if (startInvisible) 0f else view.alpha,
        view.translationX,
        view.translationY,
    )

    override fun computeStartState(view: View, eventType: AnimationEventType): AnimationState {
        val elementLayoutParams = elementParams.elementLayoutParams
        return when (eventType) {
            Appear -> {
                // A missing appearance opacity means fully opaque.
                val opacity = elementParams.appearanceParams.opacity ?: 1f
                val context = view.context
                val translationX = elementLayoutParams.getTranslationXPx(context)
                val translationY = elementLayoutParams.getTranslationYPx(context)
                AnimationState(opacity, translationX, translationY)
            }
            Disappear -> {
                val params = elementParams.animationParams[eventType]
                // The Disappear direction is flipped so that the start state lies on the opposite
                // side. Missing params leave both style and direction null, so the state falls
                // back to the current one.
                val direction = params?.directionOrDefault?.inverted()
                computeStyledState(view, elementLayoutParams, params?.style, direction)
            }
        }
    }

    override fun computeEndState(view: View, eventType: AnimationEventType): AnimationState {
        return when (eventType) {
            Appear -> {
                val params = elementParams.animationParams[eventType]
                computeStyledState(view, elementParams.elementLayoutParams, params?.style, params?.directionOrDefault)
            }
            Disappear -> currentState(view)
        }
    }

    private fun computeStyledState(
        view: View,
        params: ElementLayoutParams,
        style: AnimationStyleType?,
        direction: AnimationDirectionType?,
    ): AnimationState {
        return when (style) {
            AnimationStyleType.Fade -> {
                AnimationState(0f, view.translationX, view.translationY)
            }
            AnimationStyleType.Slide -> {
                // Slide without a direction leaves the view where it is.
                if (direction != null) {
                    computeSlideTranslation(view, params, direction)
                } else {
                    currentState(view)
                }
            }
            else -> currentState(view)
        }
    }

    private fun computeSlideTranslation(
        view: View,
        params: ElementLayoutParams,
        direction: AnimationDirectionType,
    ): AnimationState {
        val context = view.context
        // Calculate offscreen position
        val marginLeftPx = params.getMarginLeftPx(context)
        val marginRightPx = params.getMarginRightPx(context)
        val marginTopPx = params.getMarginTopPx(context)
        val marginBottomPx = params.getMarginBottomPx(context)
        val widthPx = params.getWidthPx(context)
        val heightPx = params.getHeightPx(context)
        // The offset depends on both the slide direction and the side SideResolver reports. For
        // example, width 100 and marginRight 10 give -110 for a Left-anchored element and 90 for a
        // Right-anchored one. Top or Bottom directions, or any other side, keep the current
        // translationX.
        val translationX = when (direction) {
            AnimationDirectionType.Left -> when (SideResolver.horizontalSide(params)) {
                SideType.Left -> -(widthPx + marginRightPx)
                SideType.Right -> widthPx - marginRightPx
                else -> view.translationX
            }
            AnimationDirectionType.Right -> when (SideResolver.horizontalSide(params)) {
                SideType.Left -> -(widthPx + marginLeftPx)
                SideType.Right -> widthPx - marginLeftPx
                else -> view.translationX
            }
            else -> view.translationX
        }
        // Both vertical sides share one formula. Top slides to heightPx - marginBottomPx and
        // Bottom slides to -(heightPx + marginTopPx). For example, height 50 and marginTop 5 give
        // -55 for Bottom.
        val translationY = when (direction) {
            AnimationDirectionType.Top -> when (SideResolver.verticalSide(params)) {
                SideType.Top, SideType.Bottom -> heightPx - marginBottomPx
                else -> view.translationY
            }
            AnimationDirectionType.Bottom -> when (SideResolver.verticalSide(params)) {
                SideType.Top, SideType.Bottom -> -(heightPx + marginTopPx)
                else -> view.translationY
            }
            else -> view.translationY
        }
        // Alpha is read straight from the view here, so startInvisible does not affect Slide
        // states.
        return AnimationState(view.alpha, translationX, translationY)
    }

}
