/*
 * Draws a scrolling plot of one quantity, voltage or current, for several channels of one device,
 * with a dashed minor grid, a solid major grid, value labels in a fixed right gutter and time
 * labels along the bottom. Each composition converts dp tokens to pixels and polls the buffer's
 * version so new samples trigger a redraw. It also writes the measured plot width and height into
 * the shared MonitorUiState, which the gesture code reads back when turning drags into time.
 * Double-tap resets the time base, a two-finger pinch zooms it and then ends the zoom, and a
 * horizontal one-finger drag shifts the lookback. Traces come from the tick's precomputed buckets
 * in bucket mode, or otherwise from raw buffer samples drawn as a polyline or as per-pixel min-max
 * bars.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.Sample
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.ui.design.HubFonts
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.max

/** Monospace font for the axis labels. */
val MONITOR_AXIS_FONT_FAMILY = HubFonts.mono
/**
 * Caption size from the design tokens, applied in sp in the axis TextStyle.
 */
val MONITOR_AXIS_FONT_SIZE = HubTokens.Font.captionSize

/** Reference text for the minimum Y-axis gutter width: widest -888.8 label. */
const val MONITOR_AXIS_GUTTER_TEMPLATE = "-888.8 mA"
/**
 * Space between the right canvas edge and the value labels; it is also added to the gutter width.
 */
const val MONITOR_AXIS_PADDING_DP = 4
/**
 * Minimum gap between neighbouring time labels, between a time label and the right anchor, and
 * between the time labels and the bottom edge.
 */
const val MONITOR_LABEL_GAP_DP = 2
/**
 * Width of each trace line, also passed as the minimum bar length for envelope bars.
 */
const val MONITOR_TRACE_STROKE_DP = 1.5
const val MONITOR_GRID_STROKE_DP = 1.0

/** Y-axis labels on the right. The X-axis anchor label sits at the right edge. */
const val MONITOR_Y_AXIS_ON_RIGHT = true

/** Min-max envelope bar; never shorter than [minLengthPx] so narrow columns stay solid. */
fun monitorEnvelopeSegment(topPx: Float, bottomPx: Float, minLengthPx: Float): Pair<Float, Float> {
    // Sorting the two ends lets callers pass yOf(max) and yOf(min) directly: the larger value has
    // the smaller screen y because y grows downward.
    val y1 = minOf(topPx, bottomPx)
    val y2 = maxOf(topPx, bottomPx)
    return if (y2 - y1 >= minLengthPx) {
        y1 to y2
    } else {
        // Short bars are widened about their midpoint, e.g. ends 10 and 10.4 with a minimum of 1.5
        // give center 10.2 and the bar 9.45 to 10.95.
        val center = (y1 + y2) / 2f
        val half = minLengthPx / 2f
        (center - half) to (center + half)
    }
}

/**
 * Writes plotWidthPx and chartHeightPx into state during layout and composition, and any other
 * reader of those fields sees this canvas's size.
 */
@Composable
fun MonitorWaveform(
    buffer: SampleBuffer,
    deviceId: String,
    quantity: SampleBuffer.Quantity,
    series: List<MonitorSeries>,
    state: MonitorUiState,
    tick: MonitorTick,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    val density = LocalDensity.current
    // One division is a square of this many pixels, so the X and Y grids share the same spacing.
    val pxPerDiv = with(density) { HubTokens.Monitor.pxPerDiv.dp.toPx() }
    val traceStrokePx = with(density) { MONITOR_TRACE_STROKE_DP.dp.toPx() }
    val gridStrokePx = with(density) { MONITOR_GRID_STROKE_DP.dp.toPx() }
    // Only the first two token entries are used, as the on and off dash lengths in pixels.
    val minorDashEffect = PathEffect.dashPathEffect(
        floatArrayOf(
            with(density) { HubTokens.Monitor.minorDash[0].dp.toPx() },
            with(density) { HubTokens.Monitor.minorDash[1].dp.toPx() },
        ),
    )
    val axisPaddingPx = with(density) { MONITOR_AXIS_PADDING_DP.dp.toPx() }
    val labelGapPx = with(density) { MONITOR_LABEL_GAP_DP.dp.toPx() }

    val textMeasurer = rememberTextMeasurer()
    // The style is rebuilt only when the secondary text colour changes, since font family and size
    // are constants.
    val axisTextStyle = remember(colors.textSecondary) {
        TextStyle(
            color = colors.textSecondary,
            fontSize = MONITOR_AXIS_FONT_SIZE.sp,
            fontFamily = MONITOR_AXIS_FONT_FAMILY,
        )
    }
    // The unit follows the current per-division scale of the plotted quantity and is passed to
    // formatAxisValue for every value label.
    val yUnit = axisUnitFor(
        if (quantity == SampleBuffer.Quantity.Voltage) state.effectiveVoltagePerDiv()
        else state.effectiveCurrentPerDiv(),
        quantity,
    )
    // Measuring the widest template once gives a fixed gutter, so the plot width does not shift as
    // label text changes.
    val maxYLabelWidthPx = remember(axisTextStyle) {
        textMeasurer.measure(MONITOR_AXIS_GUTTER_TEMPLATE, axisTextStyle).size.width.toFloat()
    }
    // Extra plot inset so the fixed gutter covers label + padding.
    val axisGutterPx = maxYLabelWidthPx + axisPaddingPx

    // Last measured canvas width; it stays 0 until the first onSizeChanged, and the SideEffect
    // below does nothing until then.
    var rootWidthPx by remember { mutableFloatStateOf(0f) }
    // onSizeChanged fires only on a size change, so this reapplies the width after each
    // composition in case the gutter changed. For example, width 400 and gutter 60 give 340, and
    // the width never drops below 1.
    SideEffect {
        if (rootWidthPx > 0f) {
            state.plotWidthPx = (rootWidthPx - axisGutterPx).coerceAtLeast(1f)
        }
    }

    // A lookback within 1e-9 s counts as zero and shows the t = 0 text; otherwise the anchor shows
    // the negated lookback, e.g. a lookback of 2.5 formats -2.5.
    val xAxisAnchorText = if (kotlin.math.abs(state.lookbackSec) < 1e-9) {
        monitorText("WaveformView.t_0_s")
    } else {
        formatAxisTime(-state.lookbackSec)
    }

    // Live-tick repaint: bump a counter when the buffer version changes.
    val viewVersion = remember { mutableIntStateOf(0) }
    // Keyed on the buffer, so passing a different buffer restarts the loop; the coroutine is
    // cancelled when this composable leaves composition.
    LaunchedEffect(buffer) {
        var last = -1L
        while (isActive) {
            delay(33)
            val v = buffer.version.value.toLong()
            // The counter changes only when the buffer version does, so an idle buffer causes no
            // recomposition.
            if (v != last) {
                last = v
                viewVersion.intValue++
            }
        }
    }
    // Baseline tag for the semantics description; reading the counter recomposes on buffer changes.
    val baseline = if (state.centerOnMean) "mean" else "zero"
    // This bare read subscribes the composition to the counter, so each bump reruns the body and
    // redraws the canvas.
    viewVersion.intValue

    // Recomputed on every composition from the series' channels and passed to addLookback during
    // drags.
    val historySpanSec = monitorHistorySpanSec(buffer, deviceId, series.map { it.channel })
    // The gesture handler below outlives compositions, so it reads the limit through this holder.
    val currentHistorySpanSec by rememberUpdatedState(historySpanSec)
    Canvas(
        modifier
            .fillMaxSize()
            .onSizeChanged { size ->
                rootWidthPx = size.width.toFloat()
                // A zero width leaves the previous plot width in place, while the height is stored
                // even when it is zero.
                if (size.width > 0) {
                    state.plotWidthPx = (size.width.toFloat() - axisGutterPx).coerceAtLeast(1f)
                }
                state.chartHeightPx = size.height.toFloat()
            }
            .pointerInput(state) {
                // Taps use their own pointerInput, keyed only on state, so changes to the series
                // do not restart it.
                detectTapGestures(
                    onDoubleTap = { state.resetTimeBase() },
                )
            }
            .pointerInput(state, deviceId, series.map { it.channel.id }) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture start even if another handler
                    // already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var lastX = down.position.x
                    var lastY = down.position.y
                    // A value of 0 means no previous spread exists, so the first two-finger frame
                    // only records the distance.
                    var pinchLastDistance = 0f
                    var panAccumX = 0f
                    var panAccumY = 0f
                    var inPinch = false
                    var seriousHorizontal = false
                    do {
                        val event = awaitPointerEvent()
                        val active = event.changes.filter { it.pressed }
                        when {
                            // The gesture ends once no pointer is pressed.
                            active.isEmpty() -> break
                            active.size >= 2 -> {
                                // inPinch is never cleared within a gesture, so lifting one finger
                                // after a pinch does not turn into a pan.
                                inPinch = true
                                val pos0 = active[0].position
                                val pos1 = active[1].position
                                val distance = (pos0 - pos1).getDistance()
                                if (pinchLastDistance > 0f && distance > 0f) {
                                    // Zoom uses the ratio of successive finger distances, e.g.
                                    // spreading from 100 px to 120 px passes 1.2.
                                    state.zoomTimeBase((distance / pinchLastDistance).toDouble())
                                }
                                event.changes.forEach { if (it.pressed) it.consume() }
                                pinchLastDistance = distance
                            }
                            else -> {
                                if (!inPinch) {
                                    val change = active.first()
                                    val dx = change.position.x - lastX
                                    val dy = change.position.y - lastY
                                    panAccumX += dx
                                    panAccumY += dy
                                    lastX = change.position.x
                                    lastY = change.position.y
                                    // Direction lock: the pan starts only after the accumulated
                                    // horizontal travel exceeds touch slop and the vertical
                                    // travel. Until then nothing is consumed, so mostly vertical
                                    // drags are left to other handlers.
                                    if (!seriousHorizontal &&
                                        kotlin.math.abs(panAccumX) > viewConfiguration.touchSlop &&
                                        kotlin.math.abs(panAccumX) > kotlin.math.abs(panAccumY)
                                    ) {
                                        seriousHorizontal = true
                                    }
                                    // After the lock, each frame's own dx is turned into seconds
                                    // at span / plotWidth per pixel, e.g. 25 px on a 500 px plot
                                    // spanning 10 s gives 0.5 s.
                                    if (seriousHorizontal && state.plotWidthPx > 0f) {
                                        val span = monitorSpanSec(state.plotWidthPx, pxPerDiv, state.effectiveTimePerDiv())
                                        val deltaSec = (dx / state.plotWidthPx) * span
                                        state.addLookback(deltaSec, currentHistorySpanSec)
                                        change.consume()
                                    }
                                }
                            }
                        }
                    } while (true)
                    // endZoomTimeBase runs once per gesture and only if a pinch happened.
                    if (inPinch) {
                        state.endZoomTimeBase()
                    }
                }
            }
            .semantics { contentDescription = "monitor-wave baseline=$baseline" },
    ) {
        // Same width formula as the one stored in state, so drawing and drag conversion use the
        // same pixel scale.
        val plotWidth = (size.width - axisGutterPx).coerceAtLeast(1f)
        val h = size.height
        if (plotWidth <= 0f || h <= 0f) return@Canvas

        drawRect(color = colors.waveSurface)

        val tpd = state.effectiveTimePerDiv()
        val ypd = if (quantity == SampleBuffer.Quantity.Voltage) state.effectiveVoltagePerDiv()
            else state.effectiveCurrentPerDiv()
        // span is the visible time window; divX and divY are the division counts used for the
        // major grid and the labels.
        val span = monitorSpanSec(plotWidth, pxPerDiv, tpd)
        val divX = monitorDivisionsX(plotWidth, pxPerDiv)
        val divY = monitorDivisionsY(h, pxPerDiv)
        // Bucket mode also needs a positive tick span; otherwise raw samples are drawn.
        val bucketMode = tick.isBucket && tick.spanSec > 0.0

        // Outside bucket mode the window is anchored to the newest buffered sample.
        val latest = series.mapNotNull {
            buffer.samples(deviceId, it.channel.id).lastOrNull()?.timeSec
        }.maxOrNull()
        // In bucket mode the right edge is the tick's rightSec and lookback is not applied here.
        // With no samples at all, the live end becomes 0 minus the lookback.
        val endSec = if (bucketMode) {
            tick.rightSec
        } else {
            (latest ?: 0.0) - state.lookbackSec
        }
        val tMin = endSec - span
        val tMax = endSec

        // Minor lines sit halfway between major ones, e.g. with 50 px divisions at x = 25, 75, 125
        // and so on, up to the plot width.
        val halfDiv = pxPerDiv / 2f
        var col = 1
        while (true) {
            val x = col * pxPerDiv - halfDiv
            if (x > plotWidth) break
            drawLine(
                color = colors.gridMinor,
                start = Offset(x, 0f),
                end = Offset(x, h),
                strokeWidth = gridStrokePx,
                pathEffect = minorDashEffect,
            )
            col++
        }
        var row = 1
        while (true) {
            val y = row * pxPerDiv - halfDiv
            if (y > h) break
            drawLine(
                color = colors.gridMinor,
                start = Offset(0f, y),
                end = Offset(plotWidth, y),
                strokeWidth = gridStrokePx,
                pathEffect = minorDashEffect,
            )
            row++
        }
        // Major vertical lines start at x = 0 and stop before divX, while horizontal ones run from
        // 0 through divY inclusive.
        for (i in 0 until divX) {
            val x = i * pxPerDiv
            drawLine(
                color = colors.gridMajor,
                start = Offset(x, 0f),
                end = Offset(x, h),
                strokeWidth = gridStrokePx,
            )
        }
        for (i in 0..divY) {
            val y = i * pxPerDiv
            drawLine(
                color = colors.gridMajor,
                start = Offset(0f, y),
                end = Offset(plotWidth, y),
                strokeWidth = gridStrokePx,
            )
        }

        val meanV = if (quantity == SampleBuffer.Quantity.Voltage) tick.meanVoltage else tick.meanCurrent
        // Values map to y with the baseline at the bottom, or at mid-height with the tick mean
        // subtracted when centerOnMean is set. For example, h 400, 0.5 per division, 50 px
        // divisions and v 1.0 give 400 - 2 × 50 = 300.
        fun yOf(v: Double): Float {
            var base = v
            var yCenter = h
            if (state.centerOnMean) {
                yCenter = h / 2f
                base -= meanV
            }
            return yCenter - (base / ypd).toFloat() * pxPerDiv
        }

        // Linear map from tMin at x = 0 to tMax at x = plotWidth.
        fun xOf(ts: Double): Float = ((ts - tMin) / span * plotWidth).toFloat()
        fun value(list: List<Sample>, i: Int): Double =
            if (quantity == SampleBuffer.Quantity.Voltage) list[i].voltage else list[i].current

        // Traces are skipped when the window ends at or before 0, which covers an empty buffer
        // with zero lookback.
        if (tMax > 0.0 && span > 0.0) {
            for (ch in series) {
                if (bucketMode) {
                    val bucketTrace = if (quantity == SampleBuffer.Quantity.Voltage) {
                        tick.bucketVoltage
                    } else {
                        tick.bucketCurrent
                    }[ch.channel.id] ?: continue
                    val buckets = bucketTrace.buckets
                    for (bucket in buckets) {
                        // Each bucket is range-checked on its own, so bucket order does not matter
                        // here.
                        if (bucket.timeSec < tMin || bucket.timeSec > tMax) continue
                        val x = xOf(bucket.timeSec)
                        val (yTop, yBot) = monitorEnvelopeSegment(
                            yOf(bucket.max),
                            yOf(bucket.min),
                            traceStrokePx,
                        )
                        drawLine(
                            color = ch.color,
                            start = Offset(x, yTop),
                            end = Offset(x, yBot),
                            strokeWidth = traceStrokePx,
                        )
                    }
                } else {
                    val live = buffer.samples(deviceId, ch.channel.id)
                    if (live.isEmpty()) continue
                    var startIdx = 0
                    // This scan and the endIdx scan stop at the first sample past each bound, which
                    // relies on samples being ordered by timeSec.
                    while (startIdx < live.size && live[startIdx].timeSec < tMin) startIdx++
                    if (startIdx >= live.size) continue
                    var endIdx = startIdx
                    while (endIdx < live.size && live[endIdx].timeSec <= tMax) endIdx++
                    val visible = endIdx - startIdx
                    // At least two visible samples are needed to draw a line.
                    if (visible < 2) continue
                    // Switches to the envelope above three samples per pixel, e.g. 2000 samples
                    // over 500 px is 4 per pixel.
                    if (visible / plotWidth > 3f) {
                        // Min-max envelope rail: dense data → per-pixel min/max bars.
                        val n = kotlin.math.ceil(plotWidth).toInt().coerceAtLeast(1)
                        // Sentinels leave min above max in columns that get no sample, and those
                        // columns are skipped below.
                        val mins = DoubleArray(n) { Double.MAX_VALUE }
                        val maxs = DoubleArray(n) { -Double.MAX_VALUE }
                        var i = startIdx
                        while (i < endIdx) {
                            // The column index is truncated and clamped, so a sample exactly at
                            // tMax, where x equals plotWidth, lands in the last column.
                            val x = xOf(live[i].timeSec).toInt().coerceIn(0, n - 1)
                            val v = value(live, i)
                            if (v < mins[x]) mins[x] = v
                            if (v > maxs[x]) maxs[x] = v
                            i++
                        }
                        for (x in 0 until n) {
                            if (mins[x] > maxs[x]) continue
                            // Each bar is drawn through the center of its pixel column.
                            val cx = x + 0.5f
                            val (yTop, yBot) = monitorEnvelopeSegment(
                                yOf(maxs[x]),
                                yOf(mins[x]),
                                traceStrokePx,
                            )
                            drawLine(
                                color = ch.color,
                                start = Offset(cx, yTop),
                                end = Offset(cx, yBot),
                                strokeWidth = traceStrokePx,
                            )
                        }
                    } else {
                        // The path joins samples in index order, so it relies on the same time
                        // ordering as the scans above.
                        val path = Path()
                        var started = false
                        var i = startIdx
                        while (i < endIdx) {
                            val x = xOf(live[i].timeSec)
                            val y = yOf(value(live, i))
                            if (!started) {
                                path.moveTo(x, y)
                                started = true
                            } else {
                                path.lineTo(x, y)
                            }
                            i++
                        }
                        if (started) {
                            drawPath(
                                path = path,
                                color = ch.color,
                                style = Stroke(width = traceStrokePx),
                            )
                        }
                    }
                }
            }
        }

        // Y-axis labels in the fixed right gutter.
        for (i in 0 until divY) {
            val y = i * pxPerDiv
            // Inverts yOf at the grid row: uncentred, h 400, y 100, 50 px divisions and 0.5 per
            // division give 3 × 0.5 = 1.5.
            val volts = if (state.centerOnMean) {
                meanV + ((h / 2f) - y) / pxPerDiv * ypd
            } else {
                ((h - y) / pxPerDiv) * ypd
            }
            val line = formatAxisValue(volts, yUnit, ypd)
            val measured = textMeasurer.measure(line, axisTextStyle)
            // Labels are right-aligned against the canvas edge inside the gutter, and their left
            // edge never goes below 0.
            val labelX = if (MONITOR_Y_AXIS_ON_RIGHT) {
                (size.width - axisPaddingPx - measured.size.width).coerceAtLeast(0f)
            } else {
                axisPaddingPx
            }
            // Labels are centred on their grid line and clamped so the top row at y = 0 stays
            // inside the canvas.
            val labelY = (y - measured.size.height / 2f)
                .coerceIn(0f, max(0f, h - measured.size.height))
            drawText(measured, topLeft = Offset(labelX, labelY))
        }
        // X-axis: evenly spaced labels + right anchor.
        val xAxisMeasured = textMeasurer.measure(xAxisAnchorText, axisTextStyle)
        // The anchor label is right-aligned to the plot edge, next to the gutter.
        val anchorX = (plotWidth - xAxisMeasured.size.width).coerceAtLeast(0f)
        val collisionLimit = anchorX - labelGapPx
        var lastLabelEnd = Float.NEGATIVE_INFINITY
        // Labels go only at major columns, and the last column is left out.
        for (i in 0 until divX - 1) {
            val x = i * pxPerDiv
            // The time under x, read from the same mapping as the traces (newest at x = plotWidth)
            // and shifted by lookback. For example, plotWidth 500, span 11 s and x 0 give -11 s.
            val sec = ((x - plotWidth) / plotWidth).toDouble() * span - state.lookbackSec
            val line = formatAxisTime(sec)
            val measured = textMeasurer.measure(line, axisTextStyle)
            // Labels that would overlap the previous one or come within the gap of the anchor are
            // skipped, and lastLabelEnd advances only when a label is drawn.
            if (x < lastLabelEnd + labelGapPx) continue
            if (x + measured.size.width > collisionLimit) continue
            drawText(
                measured,
                topLeft = Offset(x, (h - measured.size.height - labelGapPx).coerceAtLeast(0f)),
            )
            lastLabelEnd = x + measured.size.width
        }
        // The anchor is drawn last and is never skipped.
        drawText(
            xAxisMeasured,
            topLeft = Offset(anchorX, (h - xAxisMeasured.size.height - labelGapPx).coerceAtLeast(0f)),
        )
    }
}
