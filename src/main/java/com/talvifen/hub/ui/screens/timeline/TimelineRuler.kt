package com.talvifen.hub.ui.screens.timeline

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import java.util.Locale
import kotlin.math.max

/**
 * The time ruler row, shifted by the viewport's horizontal scroll to position its ticks.
 * Doubles as the playhead scrubber only when [enabled]: a tap or drag across it maps the
 * finger position back to a snapped time and writes [TimelineUiState.playhead], using the
 * [TimelineGeometry] math.
 */
@Composable
fun TimelineRuler(
    state: TimelineUiState,
    viewportWidth: Dp,
    scrollPx: Float,
    secondsPerPixel: Double,
    paddingPx: Float,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    val density = LocalDensity.current
    // The content is shifted left by the scroll amount, so time 0 is off screen once scrolled.
    val scrollDp: Dp = with(density) { (-scrollPx).toDp() }
    val tickTarget = with(density) { TimelineLayout.tickTarget.toPx() }
    val tickStepSeconds = TimelineGeometry.tickStep(secondsPerPixel, tickTarget)
    val effectiveSpan = state.effectiveSpan()
    val tickTextSizePx = with(density) { HubTokens.Font.captionSize.sp.toPx() }
    val tickTextColor = colors.textSecondary.toArgb()
    // These hold the current values for the running gesture coroutines. The pointerInput keys do
    // not include the span, so without them a scrub would clamp to a stale span.
    val latestEnabled by rememberUpdatedState(enabled)
    val latestSpan by rememberUpdatedState(effectiveSpan)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(HubTokens.Timeline.rulerHeight.dp)
            .background(colors.surfaceSunken)
            .clipToBounds()
            .testTag("timeline-ruler")
            .pointerInput(enabled, secondsPerPixel, paddingPx, scrollPx) {
                // While disabled, no detector is installed. A change of enabled restarts this
                // block because it is a key.
                if (!enabled) return@pointerInput
                fun scrubAt(x: Float) {
                    if (!latestEnabled) return
                    // Adding scrollPx turns the finger's viewport x into content x. The lower
                    // bound of max(latestSpan, 0.0) keeps the range valid when the span is
                    // negative, because coerceIn throws if min exceeds max.
                    val time = TimelineGeometry.xToTime(x + scrollPx, secondsPerPixel, paddingPx)
                        .coerceIn(0.0, max(latestSpan, 0.0))
                    // The snap step is capped at 0.1 s, so scrubbing is never coarser than that.
                    // For example, a snapStep of 1.0 snaps to 0.1, while 0.05 is kept.
                    state.playhead = TimelineGeometry.snap(time, minOf(state.snapStep, 0.1))
                }
                detectTapGestures(onTap = { scrubAt(it.x) })
            }
            .pointerInput(enabled, secondsPerPixel, paddingPx, scrollPx) {
                if (!enabled) return@pointerInput
                fun scrubAt(x: Float) {
                    if (!latestEnabled) return
                    val time = TimelineGeometry.xToTime(x + scrollPx, secondsPerPixel, paddingPx)
                        .coerceIn(0.0, max(latestSpan, 0.0))
                    state.playhead = TimelineGeometry.snap(time, minOf(state.snapStep, 0.1))
                }
                // Drag needs its own pointerInput block because detectTapGestures never returns,
                // so nothing placed after it in the same block would run.
                detectDragGestures(
                    onDragStart = { scrubAt(it.x) },
                    onDrag = { change, _ -> change.consume(); scrubAt(change.position.x) },
                )
            },
    ) {
        Box(
            modifier = Modifier
                .offset(x = scrollDp)
                .width(viewportWidth)
                .fillMaxHeight(),
        ) {
            Canvas(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
                // Opaque backdrop behind the ticks and playhead.
                drawRect(color = colors.surfaceSunken)
                // Native paint for the monospace tick labels.
                val paint = Paint().apply {
                    isAntiAlias = true
                    color = tickTextColor
                    textSize = tickTextSizePx
                    typeface = Typeface.MONOSPACE
                }
                var tickTime = 0.0
                val maxTicks = 512
                var emitted = 0
                // The 1e-9 tolerance keeps a tick whose accumulated time drifts just past the
                // span, such as repeated 0.1 additions. The 512 cap bounds the loop when the step
                // is tiny or the span is huge.
                while (tickTime <= effectiveSpan + 1e-9 && emitted < maxTicks) {
                    drawTickAt(this, secondsPerPixel, paddingPx, colors, paint, tickTime)
                    tickTime += tickStepSeconds
                    emitted++
                }
                // Render a tick at the end of the span when the last regular tick
                // fell more than a quarter step short of it.
                if (effectiveSpan > 0 && effectiveSpan - (tickTime - tickStepSeconds) > tickStepSeconds * 0.25) {
                    drawTickAt(this, secondsPerPixel, paddingPx, colors, paint, effectiveSpan)
                }
                // Bottom border of the ruler.
                drawLine(
                    color = colors.border,
                    start = Offset(0f, size.height - 1.dp.toPx()),
                    end = Offset(size.width, size.height - 1.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
                // Playhead marker: a small downward triangle at the playhead x plus
                // a thin vertical line.
                val playhead = state.playhead
                // A negative playhead draws no marker.
                if (playhead >= 0) {
                    val px = TimelineGeometry.timeToX(playhead, secondsPerPixel, paddingPx)
                    val markerSize = 4.dp.toPx()
                    val triPath = Path().apply {
                        moveTo(px - markerSize, 0f)
                        lineTo(px + markerSize, 0f)
                        lineTo(px, 6.dp.toPx())
                        close()
                    }
                    drawPath(triPath, color = colors.playheadMarker)
                    drawLine(
                        color = colors.playhead,
                        start = Offset(px, 0f),
                        end = Offset(px, size.height),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
            }
        }
    }
}

private fun drawTickAt(
    scope: DrawScope,
    secondsPerPixel: Double,
    paddingPx: Float,
    colors: HubColors,
    paint: Paint,
    time: Double,
) {
    with(scope) {
        val x = TimelineGeometry.timeToX(time, secondsPerPixel, paddingPx)
        val tickHeight = 6.dp.toPx()
        drawLine(
            color = colors.border,
            start = Offset(x, size.height - tickHeight),
            end = Offset(x, size.height),
            strokeWidth = 1.dp.toPx(),
        )
        // Draw the monospace label just to the right of the tick stem.
        // If the label would run off the right edge of the ruler, shift it LEFT so
        // the text stays inside the drawing region rather than being clipped
        // by the clipToBounds modifier on the ruler Box.
        val label = formatTick(time)
        val textWidth = paint.measureText(label)
        val rightXUnclipped = x + 2.dp.toPx()
        // Flipping the label to the left of the stem is clamped at 0, so a label wider than the
        // space on either side starts at the left edge.
        val rightX = if (rightXUnclipped + textWidth > size.width) {
            (x - textWidth - 2.dp.toPx()).coerceAtLeast(0f)
        } else {
            rightXUnclipped
        }
        drawContext.canvas.nativeCanvas.drawText(
            label,
            rightX,
            size.height - 8.dp.toPx(),
            paint,
        )
    }
}

/** Tick label in seconds (e.g. "0s", "10s", "2.5s"). */
private fun formatTick(value: Double): String =
    if (Math.floor(value) == value) "${value.toInt()}s" else "${"%.1f".format(Locale.US, value)}s"
