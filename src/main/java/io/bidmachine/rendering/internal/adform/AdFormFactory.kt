/*
 * Builds the rendering object for one ad element, choosing the class by its AdElementType and
 * giving every variant the application context, the shared repository, the element params, the
 * listener, the event callback and the optional broken-creative detector. Only the Mraid and Video
 * branches also get a measurer, which createHtmlMeasurer or createVideoMeasurer builds from the
 * element's measurerFactory and measurerParamsList. Both builders take the same path: they return
 * null when the factory or list is missing or empty, build one measurer per params entry, drop any
 * entry that throws or yields null, and wrap the rest in a composite.
 */
package io.bidmachine.rendering.internal.adform

import android.content.Context

import io.bidmachine.rendering.measurer.CompositeHtmlMeasurer
import io.bidmachine.rendering.measurer.CompositeVideoMeasurer
import io.bidmachine.rendering.measurer.HtmlMeasurer
import io.bidmachine.rendering.measurer.MeasurerFactory
import io.bidmachine.rendering.measurer.VideoMeasurer
import io.bidmachine.rendering.model.AdElementParams
import io.bidmachine.rendering.model.AdElementType
import io.bidmachine.rendering.model.MeasurerParams

class AdFormFactory(context: Context, private val repository: io.bidmachine.rendering.internal.repository.a) {

    /**
     * Keeping the application context rather than the one passed in means the forms and measurers
     * never hold on to an Activity that a caller passes here.
     */
    private val applicationContext = context.applicationContext

    fun createAdForm(
        adElementParams: AdElementParams,
        adFormListener: c,
        eventCallback: io.bidmachine.rendering.internal.event.b,
        brokenCreativeDetector: io.bidmachine.rendering.internal.detector.brokencreative.a?
    ): io.bidmachine.rendering.internal.adform.a<*, *> {
        // The when has no else branch, so adding a new AdElementType value stops it compiling
        // until a branch is added here.
        return when (adElementParams.adElementType) {
            AdElementType.Mraid -> {
                // Accesses the form's companion object before creating the form
                io.bidmachine.rendering.internal.adform.html.a
                io.bidmachine.rendering.internal.adform.html.a(
                    applicationContext,
                    repository,
                    adElementParams,
                    adFormListener,
                    eventCallback,
                    brokenCreativeDetector,
                    createHtmlMeasurer(
                        measurerFactory = adElementParams.measurerFactory,
                        measurerParamsList = adElementParams.measurerParamsList
                    )
                )
            }
            // Like Mraid, Video gets a measurer as its last argument, and that argument is null
            // when no measurer could be built.
            AdElementType.Video -> {
                io.bidmachine.rendering.internal.adform.video.a(
                    applicationContext,
                    repository,
                    adElementParams,
                    adFormListener,
                    eventCallback,
                    brokenCreativeDetector,
                    createVideoMeasurer(
                        measurerFactory = adElementParams.measurerFactory,
                        measurerParamsList = adElementParams.measurerParamsList
                    )
                )
            }
            // Image, Label, Progress and Countdown take no measurer, so any measurer settings in
            // adElementParams have no effect for them.
            AdElementType.Image -> {
                io.bidmachine.rendering.internal.adform.image.a(
                    applicationContext,
                    repository,
                    adElementParams,
                    adFormListener,
                    eventCallback,
                    brokenCreativeDetector
                )
            }
            AdElementType.Label -> {
                // Accesses the form's companion object before creating the form
                io.bidmachine.rendering.internal.adform.label.a
                io.bidmachine.rendering.internal.adform.label.a(
                    applicationContext,
                    repository,
                    adElementParams,
                    adFormListener,
                    eventCallback,
                    brokenCreativeDetector
                )
            }
            AdElementType.Progress -> {
                io.bidmachine.rendering.internal.adform.progress.a(
                    applicationContext,
                    repository,
                    adElementParams,
                    adFormListener,
                    eventCallback,
                    brokenCreativeDetector
                )
            }
            AdElementType.Countdown -> {
                io.bidmachine.rendering.internal.adform.countdown.a(
                    applicationContext,
                    repository,
                    adElementParams,
                    adFormListener,
                    eventCallback,
                    brokenCreativeDetector
                )
            }
        }
    }

    fun createHtmlMeasurer(
        measurerFactory: MeasurerFactory?,
        measurerParamsList: List<MeasurerParams>?
    ): HtmlMeasurer? {
        // A null factory, a null list and an empty list all give null without calling the factory.
        return if (measurerFactory != null && measurerParamsList != null && measurerParamsList.isNotEmpty()) {
            val htmlMeasurerList = measurerParamsList
                .mapNotNull { measurerParams ->
                    runCatching {
                        measurerFactory.createHtmlMeasurer(
                            applicationContext,
                            measurerParams.name,
                            measurerParams.parameters
                        )
                    }.getOrElse { null }
                }
            // When nothing survives filtering, the result is null rather than an empty composite,
            // the same as having no measurer config at all.
            if (htmlMeasurerList.isEmpty()) null else CompositeHtmlMeasurer(htmlMeasurerList)
        } else {
            null
        }
    }

    fun createVideoMeasurer(
        measurerFactory: MeasurerFactory?,
        measurerParamsList: List<MeasurerParams>?
    ): VideoMeasurer? {
        // Follows createHtmlMeasurer step for step, but calls the factory's video builder and
        // wraps the result in CompositeVideoMeasurer.
        return if (measurerFactory != null && measurerParamsList != null && measurerParamsList.isNotEmpty()) {
            val videoMeasurerList = measurerParamsList
                .mapNotNull { measurerParams ->
                    runCatching {
                        measurerFactory.createVideoMeasurer(
                            applicationContext,
                            measurerParams.name,
                            measurerParams.parameters
                        )
                    }.getOrElse { null }
                }
            // If every entry fails, for example two params that both throw, the result is null.
            if (videoMeasurerList.isEmpty()) null else CompositeVideoMeasurer(videoMeasurerList)
        } else {
            null
        }
    }

}
