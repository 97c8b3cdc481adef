/*
 * Renders the plan as a scrollable lane canvas under a frame ruler and turns pointer input into
 * callbacks and state edits. Each composition builds one CanvasMetrics from the viewport width,
 * padding, zoom and token sizes. The draw pass, hit test, labels and edge handles all map times to
 * x through TimelineGeometry with those metrics, so what is drawn lines up with what a touch hits.
 * Gesture blocks are keyed only on enabled and read fresh metrics and state through
 * rememberUpdatedState holders. Pinch zoom and edge drags write back into TimelineUiState, and the
 * recomposition that follows produces new metrics.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.timeline.Plan
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import kotlin.math.abs

/**
 * The interactive timeline: a frame ruler above the scrollable track lanes. Taps select a
 * segment or clear the selection, double taps report a segment or insert on an empty lane,
 * a long press opens the segment menu, and a two-finger pinch zooms.
 */
@Composable
fun TimelineCanvas(
    state: TimelineUiState,
    enabled: Boolean,
    horizontalScroll: ScrollState,
    verticalScroll: ScrollState,
    deviceName: String,
    denseEmptyState: Boolean = false,
    onSegmentTap: (trackIndex: Int, segmentIndex: Int) -> Unit,
    onClearSelection: () -> Unit,
    onSegmentDoubleTap: (trackIndex: Int, segmentIndex: Int) -> Unit,
    onInsertRequest: (trackIndex: Int, time: Double) -> Unit,
    onContextAdjust: (trackIndex: Int, segmentIndex: Int) -> Unit = { _, _ -> },
    onContextRemove: (trackIndex: Int, segmentIndex: Int) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    // Target of the long-press menu. Null hides it, and any single tap resets it to null before
    // hit testing.
    var contextMenu by remember { mutableStateOf<SegmentMenuTarget?>(null) }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize().testTag("timeline-canvas-area"),
    ) {
        val density = LocalDensity.current
        val viewportWidthPx = constraints.maxWidth.toFloat()

        // The 12dp inset sits on both sides of the drawable area and is also the x at which time 0
        // is drawn, because every timeToX call receives it.
        val paddingPx = with(density) { 12.dp.toPx() }
        val span = state.effectiveSpan()
        // Clamped to at least 1px so that a viewport narrower than both paddings never passes a
        // zero or negative width into the scale calculation.
        val drawableWidth = (viewportWidthPx - 2f * paddingPx).coerceAtLeast(1f)
        val secondsPerPixel = TimelineGeometry.secondsPerPixel(
            span, drawableWidth, state.zoomPercent,
        )
        val planLength = state.plan.planLength()

        // Content width in dp, passed both to the ruler and to the scrolling canvas box so the two
        // share one horizontal extent.
        val totalWidthDp = with(density) {
            TimelineGeometry.contentWidthPx(
                viewportWidthPx, span, planLength, secondsPerPixel, paddingPx,
            ).toDp()
        }

        val laneHeightPx = with(density) { HubTokens.Timeline.laneHeight.dp.toPx() }
        val gapPx = with(density) { HubTokens.Timeline.segmentGap.dp.toPx() }
        val edgeHitPx = with(density) { TimelineLayout.edgeHitWidth.toPx() }

        // One snapshot of everything the hit test and the drawing need. Keeping the plan inside it
        // means a hit is always tested against the same plan that produced the scale.
        val metrics = CanvasMetrics(
            secondsPerPixel = secondsPerPixel,
            paddingPx = paddingPx,
            laneHeightPx = laneHeightPx,
            gapPx = gapPx,
            edgeHitPx = edgeHitPx,
            plan = state.plan,
        )
        // The pointerInput blocks restart only when enabled changes. Without these holders they
        // would keep the metrics, state and viewport width from the composition in which they
        // started, even after zooming or editing.
        val metricsState = rememberUpdatedState(metrics)
        val stateRef = rememberUpdatedState(state)
        val viewportWidthRef = rememberUpdatedState(viewportWidthPx)
        rememberUpdatedState(enabled)

        Column(modifier = Modifier.fillMaxSize()) {
            // The ruler gets the current scroll offset so that its ticks stay aligned with the
            // scrolled lanes below it.
            TimelineRuler(
                state = state,
                viewportWidth = totalWidthDp,
                scrollPx = horizontalScroll.value.toFloat(),
                secondsPerPixel = secondsPerPixel,
                paddingPx = paddingPx,
                enabled = enabled,
            )
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Lanes are stacked without gaps, so the content height is the track count times
                // the lane height. With 3 tracks and 40px lanes this is 120px.
                val contentHeightDp = with(density) { (state.plan.tracks.size * laneHeightPx).toDp() }

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .horizontalScroll(horizontalScroll, enabled = enabled)
                        .verticalScroll(verticalScroll, enabled = enabled),
                ) {
                    // Canvas gestures: taps, double taps, long press and two-finger zoom.
                    Box(
                        modifier = Modifier
                            .width(totalWidthDp)
                            .height(maxOf(contentHeightDp, this@BoxWithConstraints.maxHeight))
                            .testTag("timeline-canvas")
                            .pointerInput(enabled) {
                                // When disabled, the block returns at once and installs no
                                // detector. Changing enabled restarts the block because it is the
                                // key.
                                if (!enabled) return@pointerInput
                                detectTapGestures(
                                    onTap = { position ->
                                        contextMenu = null
                                        val hit = metricsState.value.hitTest(position.x, position.y)
                                        if (hit != null) {
                                            onSegmentTap(hit.track, hit.segment)
                                        } else {
                                            onClearSelection()
                                        }
                                    },
                                    onDoubleTap = { position ->
                                        val current = metricsState.value
                                        val hit = current.hitTest(position.x, position.y)
                                        if (hit != null) {
                                            onSegmentDoubleTap(hit.track, hit.segment)
                                        } else {
                                            // The hit test found nothing, so the lane is worked
                                            // out from y alone. Float-to-int conversion truncates
                                            // toward zero, which is why the y >= 0 check is
                                            // needed: without it a point just above the lanes
                                            // would map to lane 0.
                                            val trackIndex = (position.y / current.laneHeightPx).toInt()
                                            if (position.y >= 0f && trackIndex in current.plan.tracks.indices) {
                                                // Taps in the left padding give negative times, so
                                                // the result is clamped to 0.0. The clamp keeps
                                                // insertions from starting before the plan.
                                                onInsertRequest(
                                                    trackIndex,
                                                    TimelineGeometry.xToTime(
                                                        position.x,
                                                        current.secondsPerPixel,
                                                        current.paddingPx,
                                                    ).coerceAtLeast(0.0),
                                                )
                                            }
                                        }
                                    },
                                    onLongPress = { position ->
                                        metricsState.value.hitTest(position.x, position.y)?.let { hit ->
                                            // The menu sits outside the scrolling box, so the
                                            // anchor is the press point less the scroll offsets.
                                            contextMenu = SegmentMenuTarget(
                                                hit.track, hit.segment,
                                                (position.x - horizontalScroll.value).toDp(),
                                                (position.y - verticalScroll.value).toDp(),
                                            )
                                        }
                                    },
                                )
                            }
                            .pointerInput(enabled) {
                                if (!enabled) return@pointerInput
                                // Two-finger pinch zooms around the pinch centre in the viewport.
                                awaitEachGesture {
                                    // requireUnconsumed = false lets the pinch start even when the
                                    // tap detector on the same box has already consumed the down
                                    // event.
                                    awaitFirstDown(requireUnconsumed = false)
                                    // Zero means no pinch baseline yet. The first two-pointer
                                    // event only records a distance, and the scaling starts on the
                                    // next event.
                                    var lastPinchDistance = 0f
                                    do {
                                        val event = awaitPointerEvent()
                                        // Only pointers still down count. A lifted finger drops
                                        // out, which ends the pinch.
                                        val pressed = event.changes.filter { it.pressed }
                                        val distance = pinchDistance(pressed)
                                        if (distance > 0f) {
                                            if (lastPinchDistance > 0f) {
                                                // The pinch centre is in content coordinates.
                                                // Subtracting the scroll offset and dividing by the
                                                // viewport width gives the anchor as a fraction of
                                                // the viewport. For example, centroid 600px, scroll
                                                // 200px and viewport 800px give 0.5, and a distance
                                                // of 220 after 200 gives a factor of 1.1.
                                                val centroidX = (pressed[0].position.x + pressed[1].position.x) / 2f
                                                stateRef.value.zoomAround(
                                                    distance / lastPinchDistance,
                                                    (centroidX - horizontalScroll.value) / viewportWidthRef.value,
                                                )
                                            }
                                            lastPinchDistance = distance
                                            // Consuming the pressed changes marks the pinch as
                                            // handled, so handlers that check consumption, such as
                                            // the scroll modifiers, skip these events.
                                            pressed.forEach { it.consume() }
                                        } else {
                                            // Resetting the baseline when fewer than two fingers
                                            // are down means that putting a second finger down
                                            // again starts fresh. It does not compare against the
                                            // distance from the earlier pinch, which would cause a
                                            // zoom jump.
                                            lastPinchDistance = 0f
                                        }
                                    } while (event.changes.any { it.pressed })
                                }
                            },
                    ) {
                        // The canvas fills the content box, which is at least the viewport height.
                        // Lanes are drawn from the top, and the space below them shows only the
                        // background and the grid.
                        Canvas(modifier = Modifier.matchParentSize()) {
                            drawTimeline(
                                hub = colors,
                                metrics = metricsState.value,
                                plan = state.plan,
                                playhead = state.canvasPlayhead,
                                selectedTrack = state.selTrack,
                                selectedSegment = state.selSegment,
                                span = span,
                            )
                        }

                        // Labels and handles are composables placed over the canvas at content
                        // offsets, so they scroll with it.
                        SegmentLabels(state, metrics, HubTokens.Timeline.laneHeight.dp)

                        // Edge handles exist only while enabled, so a disabled timeline shows no
                        // drag affordance.
                        if (enabled) {
                            SegmentEdgeHandles(
                                state = state,
                                metrics = metrics,
                                laneHeight = HubTokens.Timeline.laneHeight.dp,
                                enabled = enabled,
                            )
                        }
                    }
                }
                // The overlay is placed in the non-scrolling parent box, which is why its anchor
                // is computed in viewport coordinates.
                SegmentContextMenuOverlay(
                    target = contextMenu,
                    onDismiss = { contextMenu = null },
                    onAdjust = { onContextAdjust(it.track, it.segment) },
                    onRemove = { onContextRemove(it.track, it.segment) },
                )
                // An empty plan gets the placeholder over the lanes; insert goes to the selected
                // track, else the first one.
                if (planLength <= 0.0 && state.plan.tracks.isNotEmpty()) {
                    // Shown only when the plan has no length but still has tracks. With zero
                    // tracks, neither the panel nor any lane appears.
                    EmptyPlanPanel(
                        compact = denseEmptyState,
                        onInsert = { onInsertRequest(state.selTrack.takeIf { it in state.plan.tracks.indices } ?: 0, 0.0) },
                        onLoad = { state.drawerOpen = true },
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
        }
    }
}


/** Distance between the first two pointers, or 0 when fewer than two are given. */
private fun pinchDistance(changes: List<PointerInputChange>): Float {
    // Only the first two pressed pointers are measured. A third finger does not change the
    // distance.
    if (changes.size < 2) return 0f
    return (changes[0].position - changes[1].position).getDistance()
}

/**
 * Which segment is under the content-space point, and which part of it: -1 for the left edge,
 * 1 for the right edge, 0 for the body. The first match in segment order wins.
 */
private fun CanvasMetrics.hitTest(x: Float, y: Float): SegmentHit? {
    // y is truncated to a lane index before the range check, because getOrNull alone would accept
    // a negative y that rounds to lane 0.
    val trackIndex = (y / laneHeightPx).toInt()
    val track = plan.tracks.getOrNull(trackIndex) ?: return null
    // The upper bound uses >, so a point exactly on the bottom edge of the last lane is still
    // tested. getOrNull has already rejected any index past the last lane.
    if (y < 0f || y > laneHeightPx * plan.tracks.size) return null
    track.segments.forEachIndexed { index, segment ->
        val left = TimelineGeometry.timeToX(segment.startTime, secondsPerPixel, paddingPx) + gapPx / 2f
        val right = TimelineGeometry.timeToX(
            segment.endTime, secondsPerPixel, paddingPx,
        ) - gapPx / 2f
        // The edges are checked before the body, and the left edge before the right. In a segment
        // narrower than twice edgeHitPx, a point near both edges reports the left edge. A near
        // edge of an earlier segment also wins over a later segment that overlaps it.
        if (abs(x - left) <= edgeHitPx) return SegmentHit(trackIndex, index, -1)
        if (abs(x - right) <= edgeHitPx) return SegmentHit(trackIndex, index, 1)
        // The body range uses the unclamped right end. A segment drawn with the 2dp minimum width
        // can therefore be hit only through its edges when its right end falls before its left.
        if (x in left..right) return SegmentHit(trackIndex, index, 0)
    }
    return null
}

/**
 * Whole-canvas draw: background, alternating lanes, time grid, segments, selection ring and
 * playhead. Tick spacing comes from [TimelineGeometry.tickStep].
 */
private fun DrawScope.drawTimeline(
    hub: HubColors,
    metrics: CanvasMetrics,
    plan: Plan,
    playhead: Double,
    selectedTrack: Int,
    selectedSegment: Int,
    span: Double,
) {
    val laneHeightPx = metrics.laneHeightPx
    // Segment corners, the selection ring and the dashed outline all share this radius.
    val radiusPx = with(this) { TimelineLayout.segmentRadius.toPx() }
    val gapPx = metrics.gapPx
    val paddingPx = metrics.paddingPx

    // Surface background.
    drawRect(hub.surface, Offset.Zero, Size(size.width, size.height))

    // Track rows: every second lane shaded, with a border line under each lane.
    plan.tracks.forEachIndexed { index, _ ->
        val rowTop = laneHeightPx * index
        // Odd lanes are shaded, so lanes 0, 2, 4 keep the plain surface and lanes 1, 3, 5 are
        // sunken.
        if (index % 2 == 1) {
            drawRect(hub.surfaceSunken, Offset(0f, rowTop), Size(size.width, laneHeightPx))
        }
        // The divider sits at the bottom of each lane, including the last one.
        drawLine(
            hub.border, Offset(0f, rowTop + laneHeightPx), Offset(size.width, rowTop + laneHeightPx),
            strokeWidth = 1.dp.toPx(),
        )
    }

    // Time grid.
    val step = TimelineGeometry.tickStep(metrics.secondsPerPixel, TimelineLayout.tickTarget.toPx())
    var tick = 0.0
    // The epsilon keeps a final tick that lands on span despite floating-point drift. For example,
    // 0.1 added three times gives 0.30000000000000004, which still passes for a span of 0.3.
    while (tick <= span + 1e-9) {
        val x = TimelineGeometry.timeToX(tick, metrics.secondsPerPixel, paddingPx)
        drawLine(hub.gridMinor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
        tick += step
    }

    // Segments: a gap between neighbours, at least 2dp wide. ON = fill, border and a 2dp
    // left accent bar; OFF = fill and dashed border.
    plan.tracks.forEachIndexed { track, laneSegments ->
        val rowTop = laneHeightPx * track
        laneSegments.segments.forEachIndexed { index, segment ->
            val left = TimelineGeometry.timeToX(
                segment.startTime, metrics.secondsPerPixel, paddingPx,
            ) + gapPx / 2f
            // The body is forced to be at least 2dp wide, so very short segments stay visible. The
            // hit test and labels do not apply this minimum.
            val right = maxOf(
                left + 2.dp.toPx(),
                TimelineGeometry.timeToX(segment.endTime, metrics.secondsPerPixel, paddingPx) - gapPx / 2f,
            )
            // The segment bar is centred vertically in its lane. For example, a 40px lane with a
            // 24px bar puts the bar's top 8px below the lane top.
            val top = rowTop + (laneHeightPx - HubTokens.Timeline.segmentHeight.dp.toPx()) / 2f
            val height = HubTokens.Timeline.segmentHeight.dp.toPx()
            val width = right - left
            val isOn = segment.state == Segment.State.On
            val fill = if (isOn) hub.timelineOnFill else hub.timelineOffFill
            val border = if (isOn) hub.timelineOnBorder else hub.timelineOffBorder
            val corner = CornerRadius(radiusPx, radiusPx)

            drawRoundRect(
                color = fill,
                topLeft = Offset(left, top),
                size = Size(width, height),
                cornerRadius = corner,
            )
            // ON segments get an outline plus an accent bar drawn over the fill at the left end.
            // The bar uses the ON border colour and a smaller 1dp corner.
            if (isOn) {
                // ON: solid 1dp border + 2dp accent bar at the left edge.
                drawRoundRect(
                    color = border,
                    topLeft = Offset(left, top),
                    size = Size(width, height),
                    cornerRadius = corner,
                    style = Stroke(width = 1.dp.toPx()),
                )
                drawRoundRect(
                    color = hub.timelineOnBorder,
                    topLeft = Offset(left, top),
                    size = Size(2.dp.toPx(), height),
                    cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx()),
                )
            } else {
                // OFF: dashed border.
                val path = Path().apply {
                    // The OFF outline is built as a path so that the dash effect, 3dp on and 3dp
                    // off, follows the rounded corners.
                    addRoundRect(
                        RoundRect(
                            rect = Rect(left, top, right, top + height),
                            cornerRadius = corner,
                        ),
                    )
                }
                drawPath(
                    path = path,
                    color = border,
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(3.dp.toPx(), 3.dp.toPx()),
                        ),
                    ),
                )
            }

            // Selection ring: 2dp accent stroke, 2dp outside the segment.
            if (track == selectedTrack && index == selectedSegment) {
                // The ring grows by 2dp on each side, so its size is the body plus 4dp. It is
                // drawn after the segment so it sits on top. Indices that match no segment draw no
                // ring.
                drawRoundRect(
                    color = hub.accent,
                    topLeft = Offset(left - 2.dp.toPx(), top - 2.dp.toPx()),
                    size = Size(width + 4.dp.toPx(), height + 4.dp.toPx()),
                    cornerRadius = corner,
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }
    }

    // Playhead line, drawn only for a non-negative playhead.
    if (playhead >= 0.0) {
        // A negative playhead means none is shown, so the line is skipped.
        val x = TimelineGeometry.timeToX(playhead, metrics.secondsPerPixel, paddingPx)
        drawLine(
            hub.playhead, Offset(x, 0f), Offset(x, size.height),
            strokeWidth = 1.dp.toPx(),
        )
    }
}

/** On/off and duration labels inside the segments that are wide enough to hold one. */
@Composable
private fun SegmentLabels(
    state: TimelineUiState,
    metrics: CanvasMetrics,
    laneHeight: Dp,
) {
    val colors = LocalHubColors.current
    val density = LocalDensity.current
    // Both state labels are looked up once per composition rather than once per segment.
    val onLabel = timelineText("TimelineEditor.kb30e3f20")
    val offLabel = timelineText("TimelineEditor.k523c0c21")

    metrics.plan.tracks.forEachIndexed { track, laneSegments ->
        laneSegments.segments.forEachIndexed { index, segment ->
            val left = TimelineGeometry.timeToX(
                segment.startTime, metrics.secondsPerPixel, metrics.paddingPx,
            ) + metrics.gapPx / 2f
            val right = TimelineGeometry.timeToX(
                segment.endTime, metrics.secondsPerPixel, metrics.paddingPx,
            ) - metrics.gapPx / 2f
            // The room uses the gap-inset ends without the 2dp minimum from drawing.
            val availablePx = right - left
            // Segments 8dp wide or narrower get no label.
            if (availablePx <= with(density) { 8.dp.toPx() }) return@forEachIndexed
            val maxWidth = with(density) { (availablePx - 12.dp.toPx()).toDp() }
            if (maxWidth <= 0.dp) return@forEachIndexed
            val isOn = segment.state == Segment.State.On
            val stateLabel = if (isOn) onLabel else offLabel
            // The label shows the state text, a middle dot, the duration formatted by fmtSeconds1
            // and then " s".
            val label = "$stateLabel · ${fmtSeconds1(segment.duration())} s"
            // This places the label box at the same vertical position as the drawn segment bar,
            // computed in dp rather than px.
            val rowTopDp = laneHeight * track + (laneHeight - HubTokens.Timeline.segmentHeight.dp) / 2f
            // The box is offset 6dp into the segment and also padded 6dp, so the text starts 12dp
            // after the segment's inset left end. It is clipped by ellipsis within maxWidth.
            Box(
                modifier = Modifier
                    .offset(
                        x = with(density) { (left + 6.dp.toPx()).toDp() },
                        y = rowTopDp,
                    )
                    .width(maxWidth)
                    .height(HubTokens.Timeline.segmentHeight.dp)
                    .padding(horizontal = 6.dp)
                    .testTag("segment-label-$track-$index"),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    text = label,
                    color = if (isOn) colors.text else colors.textSecondary,
                    fontSize = HubTokens.Font.captionSize.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    style = TextStyle(lineHeight = HubTokens.Font.captionSize.sp),
                )
            }
        }
    }
}

/**
 * Drag handles on the left and right edges of the selected segment. Dragging one moves that
 * boundary by the horizontal drag distance converted to seconds.
 */
@Composable
private fun SegmentEdgeHandles(
    state: TimelineUiState,
    metrics: CanvasMetrics,
    laneHeight: Dp,
    enabled: Boolean,
) {
    val colors = LocalHubColors.current
    val density = LocalDensity.current
    // The selection comes straight from state. Indices that do not resolve to a segment, such as
    // when nothing is selected, make the function return without any handles.
    val trackIndex = state.selTrack
    val segmentIndex = state.selSegment
    val segment = state.plan.tracks.getOrNull(trackIndex)?.segments?.getOrNull(segmentIndex)
        ?: return
    val leftBoundary = TimelineGeometry.timeToX(
        segment.startTime, metrics.secondsPerPixel, metrics.paddingPx,
    ) + metrics.gapPx / 2f
    val rightBoundary = TimelineGeometry.timeToX(
        segment.endTime, metrics.secondsPerPixel, metrics.paddingPx,
    ) - metrics.gapPx / 2f
    // The hit box, which can be taller than the bar, is centred vertically in the selected lane.
    val handleTopDp = laneHeight * trackIndex +
        (laneHeight - TimelineLayout.edgeHitHeight) / 2f
    listOf(
        Triple("edge-left-$trackIndex-$segmentIndex", true, leftBoundary),
        Triple("edge-right-$trackIndex-$segmentIndex", false, rightBoundary),
    ).forEach { (tag, isLeft, boundaryX) ->
        val boundaryTime = if (isLeft) segment.startTime else segment.endTime
        // The drag block outlives recompositions, so it reads the boundary and scale through
        // these holders at drag start instead of keeping the values of its first composition.
        val latestBoundaryTime by rememberUpdatedState(boundaryTime)
        // Read at each drag event, so a zoom during a drag changes how the accumulated pixels
        // convert to seconds.
        val latestSecondsPerPixel by rememberUpdatedState(metrics.secondsPerPixel)
        // The hit box is shifted left by half its width so that it is centred on the boundary x.
        Box(
            modifier = Modifier
                .offset(
                    x = with(density) { boundaryX.toDp() } -
                        TimelineLayout.edgeHitWidth / 2f,
                    y = handleTopDp,
                )
                .size(
                    width = TimelineLayout.edgeHitWidth,
                    height = TimelineLayout.edgeHitHeight,
                )
                .testTag(tag)
                .pointerInput(enabled, trackIndex, segmentIndex, isLeft) {
                    // The keys include the selection and the side. Selecting another segment
                    // restarts the detector so it edits the new indices.
                    if (!enabled) return@pointerInput
                    // The handle moves with the boundary, so the drag distance is summed from the
                    // drag amounts rather than taken from the touch x inside the handle.
                    var startTime = 0.0
                    var dragged = 0f
                    // Each drag is bracketed by beginGestureDrag and endGestureDrag, and a
                    // cancelled drag also ends it. The new boundary is the start time plus the
                    // summed pixels times seconds per pixel. For example, starting at 2.0s, a 50px
                    // drag at 0.02 s/px asks for 3.0s.
                    detectDragGestures(
                        onDragStart = {
                            startTime = latestBoundaryTime
                            dragged = 0f
                            state.beginGestureDrag()
                        },
                        onDragEnd = { state.endGestureDrag() },
                        onDragCancel = { state.endGestureDrag() },
                        onDrag = { change, amount ->
                            change.consume()
                            dragged += amount.x
                            state.dragBoundary(
                                track = trackIndex,
                                segment = segmentIndex,
                                leftEdge = isLeft,
                                value = startTime + dragged * latestSecondsPerPixel,
                            )
                        },

                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The visible bar is drawn centred inside the larger touch target.
            Box(
                modifier = Modifier
                    .width(TimelineLayout.edgeVisualWidth)
                    .height(TimelineLayout.edgeVisualHeight)
                    .background(
                        color = colors.accent,
                        shape = RoundedCornerShape(3.dp),
                    ),
            )
        }
    }
}

/** The long-press menu of a segment, anchored at the press point: adjust or remove. */
@Composable
private fun SegmentContextMenuOverlay(
    target: SegmentMenuTarget?,
    onDismiss: () -> Unit,
    onAdjust: (SegmentMenuTarget) -> Unit,
    onRemove: (SegmentMenuTarget) -> Unit,
) {
    // A null target composes nothing. The menu stays expanded for as long as a target exists, and
    // dismissing it means clearing the target.
    val menuTarget = target ?: return
    Box(modifier = Modifier.offset(x = menuTarget.x, y = menuTarget.y).testTag("segment-menu-anchor")) {
        DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
            // The menu is dismissed before the action runs. The action gets the captured target,
            // which stays valid after the holder has been cleared to null.
            DropdownMenuItem(
                text = { Text(timelineText("TimelineEditor.kf8a3e1c2")) },
                onClick = { onDismiss(); onAdjust(menuTarget) },
                modifier = Modifier.testTag("segment-menu-adjust"),
            )
            DropdownMenuItem(
                text = { Text(timelineText("TimelineEditor.k83439c65")) },
                onClick = { onDismiss(); onRemove(menuTarget) },
                modifier = Modifier.testTag("segment-menu-remove"),
            )
        }
    }
}

/**
 * Placeholder for an empty plan. The compact form shows only the title; the full form adds two

 * hint lines and the insert and load buttons.
 */
@Composable
internal fun EmptyPlanPanel(
    compact: Boolean,
    onInsert: () -> Unit,
    onLoad: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The panel is centred by its parent and width-capped at emptyPanelMaxWidth, with side padding
    // from the outer box.
    val colors = LocalHubColors.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The background comes before the dashed outline in the modifier chain, and the padding
        // comes after the drawing, so the outline traces the full panel edge around the padded
        // content.
        Column(
            modifier = Modifier
                .widthIn(max = TimelineLayout.emptyPanelMaxWidth)
                .fillMaxWidth()
                .background(
                    color = colors.background,
                    shape = RoundedCornerShape(10.dp),
                )
                .drawBehind {
                    // Dashed outline around the panel.
                    drawRoundRect(
                        color = colors.border,
                        topLeft = Offset.Zero,
                        size = size,
                        cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx()),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(3.dp.toPx(), 3.dp.toPx()),
                            ),
                        ),
                    )
                }
                .padding(
                    if (compact) HubTokens.Control.buttonHeight.dp / 4f
                    else HubTokens.SpaceSemantic.insideControlY.dp,
                )
                .testTag("timeline-empty-panel"),
            verticalArrangement = if (compact) Arrangement.spacedBy(HubTokens.Control.buttonHeight.dp / 8f) else Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title's line height uses the page title size rather than its own section title
            // size, so it takes more vertical room than its glyphs.
            Text(
                text = timelineText("TimelineEditor.k22034f56"),
                color = colors.text,
                fontSize = HubTokens.Font.sectionTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = TextStyle(lineHeight = HubTokens.Font.pageTitleSize.sp),
            )
            // The hint lines and buttons appear only in the full form.
            if (!compact) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.insideControlY.dp / 2f),
                ) {
                    Text(
                        text = timelineText("TimelineEditor.k39c2be78"),
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                        style = TextStyle(
                            lineHeight = (HubTokens.Font.captionSize * HubTokens.Font.lineHeightRatio).sp,
                        ),
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = timelineText("TimelineEditor.k374139f4"),
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                        style = TextStyle(
                            lineHeight = (HubTokens.Font.captionSize * HubTokens.Font.lineHeightRatio).sp,
                        ),
                        textAlign = TextAlign.Center,
                    )
                }
                // A 4dp top gap separates the buttons from the hints.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.insideControlY.dp / 2f),
                ) {
                    // Insert calls the onInsert passed in. TimelineCanvas sends time 0.0 on the
                    // selected track if it is valid, otherwise on track 0.
                    HubButton(
                        text = timelineText("TimelinePage.ka0ba075d"),
                        onClick = onInsert,
                        modifier = Modifier.fillMaxWidth().testTag("empty-insert"),
                        variant = HubButtonVariant.Text,
                        contentPadding = timelineButtonContentPadding,
                    )
                    // Load runs onLoad, which TimelineCanvas passes as opening the drawer on the
                    // UI state.
                    HubButton(
                        text = timelineText("SegmentDetailsPanel.k59e14236"),
                        onClick = onLoad,
                        modifier = Modifier.fillMaxWidth().testTag("empty-load"),
                        variant = HubButtonVariant.Text,
                        contentPadding = timelineButtonContentPadding,
                    )
                }
            }
        }
    }
}
