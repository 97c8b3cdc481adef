package com.talvifen.hub.ui.screens.timeline

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * Pure time/pixel math for the Timeline's ruler and tracks. No Compose types.
 */
internal object TimelineGeometry {
    /**
     * Spans are in seconds. For example, a 100 s plan fits at 110 s, a 2 s plan rises to 6 s, and
     * a 5000 s plan caps at 3600.
     */
    const val MIN_SPAN = 6.0
    const val FIT_FACTOR = 1.1
    const val MAX_SPAN = 3600.0
    /**
     * The steps must stay ascending, because tickStep takes the first one that is wide enough. At
     * 0.05 s/px with a 48 px target, 2.0 gives 40 px, so 5.0 (100 px) is picked.
     */
    val TICK_STEPS = doubleArrayOf(0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0, 30.0, 60.0, 120.0, 300.0, 600.0, 1200.0, 1800.0)

    /** The default (zoom 100%) time span shown for a plan of [planLength] seconds. */
    fun fitSpan(planLength: Double) = (planLength * FIT_FACTOR).coerceIn(MIN_SPAN, MAX_SPAN)

    /**
     * Seconds represented by one pixel, given the track area's [usableWidthPx] (at least 1)
     * and [zoomPercent] (100 = fit).
     */
    fun secondsPerPixel(span: Double, usableWidthPx: Float, zoomPercent: Int): Double =
        span / (usableWidthPx.coerceAtLeast(1f) * (zoomPercent / 100.0))

    /**
     * The scroll content width: at least [viewportWidthPx], otherwise the longer of [span] and
     * [planLength] in pixels plus [paddingPx] on both sides.
     */
    fun contentWidthPx(viewportWidthPx: Float, span: Double, planLength: Double, secondsPerPixel: Double, paddingPx: Float): Float =
        maxOf(viewportWidthPx, ceil(maxOf(span, planLength) / secondsPerPixel).toFloat() + paddingPx * 2f)

    /**
     * Inverse of [timeToX]: a content-relative [x] pixel back to seconds, clamped at 0.
     * Mirrors [timeToX]'s `x = padding + time / secondsPerPixel`.
     */
    fun xToTime(x: Float, secondsPerPixel: Double, paddingPx: Float): Double =
        maxOf(0.0, (x - paddingPx) * secondsPerPixel)

    /**
     * The scroll offset that keeps [centerTime] at the viewport center, clamped to the
     * scrollable range.
     */
    fun scrollToKeepCenter(
        centerTime: Double,
        viewportWidthPx: Float,
        secondsPerPixel: Double,
        paddingPx: Float,
        contentWidthPx: Float,
    ): Int {
        // This is floored at 0 so the coerceIn range stays valid when the content is narrower than
        // the viewport. Otherwise coerceIn would throw.
        val maxScroll = max(0f, contentWidthPx - viewportWidthPx)
        // For example, with 16 px padding, 30 s at 0.05 s/px (600 px) and an 800 px viewport, the
        // target is 16 + 600 - 400 = 216.
        val target = paddingPx + (centerTime / secondsPerPixel).toFloat() - viewportWidthPx / 2f
        return round(target).toInt().coerceIn(0, maxScroll.roundToInt())
    }

    /** Snap [time] to the nearest multiple of [step], clamped to [0, ∞). */
    fun snap(time: Double, step: Double): Double {
        val t = maxOf(0.0, time)
        // A step of zero or less returns the clamped time unsnapped, which avoids dividing by
        // zero. snap(7.3, 0.5) gives 7.5.
        return if (step <= 0) t else round(t / step) * step
    }

    /** The smallest tick interval at least [targetPx] px wide at this zoom, else the largest one. */
    fun tickStep(secondsPerPixel: Double, targetPx: Float): Double =
        TICK_STEPS.firstOrNull { it / secondsPerPixel >= targetPx } ?: TICK_STEPS.last()

    /** The x position (px) of [time], offset by [paddingPx]. */
    fun timeToX(time: Double, secondsPerPixel: Double, paddingPx: Float): Float =
        paddingPx + (time / secondsPerPixel).toFloat()
}
