/*
 * Builds the timeline editor's scrolling canvas from state, geometry and callbacks supplied by the
 * caller. With no tracks it shows only a centered message; otherwise it shows a surface that
 * scrolls on both axes. On that surface one sized box carries four pointer-input handlers (tap,
 * long press, drag, pan), a Canvas that draws the plan, segment labels, a playhead line, edge
 * handles for a selection and a dropdown menu. The contextMenu MutableState is shared between the
 * long-press handler, the menu content and this code, which shows the menu while the state holds a
 * target and clears it on dismiss. A plan length of zero or less also overlays an empty-plan
 * panel.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens

/**
 * Content of the timeline's BoxWithConstraints: the scrollable canvas with its gesture handlers,
 * overlays and context menu, or a placeholder when there are no tracks.
 */
internal class TimelineCanvasBoxContent(
    private val laneHeightPx: Float,
    private val state: TimelineUiState,
    private val density: Density,
    private val horizontalScroll: ScrollState,
    private val verticalScroll: ScrollState,
    private val planLength: Double,
    private val denseEmptyState: Boolean,
    private val onInsertRequest: (trackIndex: Int, startAt: Double) -> Unit,
    private val hub: HubColors,
    private val contentWidthDp: Dp,
    private val enabled: Boolean,
    private val latestMetrics: State<CanvasMetrics>,
    private val onSegmentDoubleTap: (Int, Int) -> Unit,
    private val onSegmentTap: (Int, Int) -> Unit,
    private val onClearSelection: () -> Unit,
    private val latestState: State<TimelineUiState>,
    private val secondsPerPixel: Double,
    private val paddingPx: Float,
    private val span: Double,
    private val usableWidthPx: Float,
    private val viewportWidthPx: Float,
    private val contextMenu: MutableState<SegmentMenuTarget?>,
    private val metrics: CanvasMetrics,
    private val onContextAdjust: (Int, Int) -> Unit,
    private val onContextRemove: (Int, Int) -> Unit,
) {
    /**
     * Declared as an extension on BoxWithConstraintsScope so it can read constraints.maxHeight, so
     * it must be invoked inside a BoxWithConstraints.
     */
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        // Takes the larger of total lane height and available height, so few tracks still fill the
        // viewport and many tracks overflow it. For example, 3 lanes of 40px in a 600px box give
        // 600px, while 20 lanes of 40px give 800px and make vertical scrolling take effect.
        val canvasHeightPx = maxOf(
            laneHeightPx * state.plan.tracks.size.toFloat(),
            constraints.maxHeight.toFloat(),
        )
        // Converted through the passed density so the dp height matches the pixel value used for
        // lane geometry.
        val canvasHeight = with(density) { canvasHeightPx.toDp() }
        // The dp lane height is used only by the label and handle overlays, while laneHeightPx
        // sizes the canvas.
        val laneHeight = HubTokens.Timeline.laneHeight.dp

        // The empty-plan panel further down sits in the else branch, so a plan without tracks
        // shows only this message.
        if (state.plan.tracks.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = timelineText("TimelineEditor.k302646ec"),
                    modifier = Modifier
                        .padding(Dp(HubTokens.SpaceSemantic.betweenGroups))
                        .testTag("timeline-no-device"),
                    color = hub.textSecondary,
                    fontSize = HubTokens.Font.bodySize.sp,
                )
            }
        } else {
            // The same horizontalScroll state is handed to the pan handler, so pan gestures and
            // normal scrolling move one shared position.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .horizontalScroll(horizontalScroll)
                    .verticalScroll(verticalScroll)
                    .testTag("timeline-canvas-scroll"),
                contentAlignment = Alignment.TopStart,
            ) {
                // This fixed-size box is what both scroll modifiers measure against, and every
                // overlay is positioned inside it. pointerInput restarts its gesture block
                // whenever a key changes. The tap, long-press and drag handlers are keyed only on
                // enabled and read the changing metrics and state through the latest* State
                // holders, so they keep running across updates. The pan handler takes its geometry
                // as plain values, so it is keyed on each of them and restarts when any of them
                // changes.
                Box(
                    modifier = Modifier
                        .width(contentWidthDp)
                        .height(canvasHeight)
                        .testTag("timeline-canvas")
                        .pointerInput(
                            enabled,
                            TimelineCanvasTapGestures(
                            enabled = enabled,
                            onSegmentDoubleTap = onSegmentDoubleTap,
                            onInsertRequest = onInsertRequest,
                            latestMetrics = latestMetrics,
                            onSegmentTap = onSegmentTap,
                            onClearSelection = onClearSelection
                        ),
                        )
                        .pointerInput(
                            enabled,
                            TimelineCanvasLongPressGestures(
                            enabled = enabled,
                            latestMetrics = latestMetrics,
                            contextMenu = contextMenu,
                            latestState = latestState
                        ),
                        )
                        .pointerInput(
                            enabled,
                            TimelineCanvasDragGestures(
                            enabled = enabled,
                            latestMetrics = latestMetrics,
                            latestState = latestState
                        ),
                        )
                        .pointerInput(
                            enabled,
                            secondsPerPixel,
                            paddingPx,
                            span,
                            usableWidthPx,
                            viewportWidthPx,
                            planLength,
                            block = TimelineCanvasPanGestures(
                            enabled = enabled,
                            secondsPerPixel = secondsPerPixel,
                            paddingPx = paddingPx,
                            span = span,
                            usableWidthPx = usableWidthPx,
                            viewportWidthPx = viewportWidthPx,
                            planLength = planLength,
                            horizontalScroll = horizontalScroll,
                            latestState = latestState
                        ),
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Drawing uses the metrics and state of this composition rather than the
                    // latest* holders, so it redraws on recomposition.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        drawTimeline(
                            hub,
                            metrics,
                            state.plan,
                            state.playhead,
                            state.selTrack,
                            state.selSegment,
                            span,
                        )
                    }
                    SegmentLabels(state = state, metrics = metrics, laneHeight = laneHeight)
                    // A negative playhead hides the line, while exactly 0.0 still draws it at the
                    // start.
                    if (state.playhead >= 0.0) {
                        // Uses the same secondsPerPixel and paddingPx as the pan handler, so the
                        // line and the gesture mapping share one time-to-x scale.
                        val playheadX = TimelineGeometry.timeToX(state.playhead, secondsPerPixel, paddingPx)
                        Box(
                            modifier = Modifier
                                .offset(x = with(density) { playheadX.toDp() })
                                .width(1.dp)
                                .height(canvasHeight)
                                .background(hub.playhead)
                                .testTag("timeline-playhead"),
                        )
                    }
                    // Handles appear only while a selection exists. They receive enabled so they
                    // can follow the same on/off state as the canvas gestures.
                    if (state.hasSelection) {
                        SegmentEdgeHandles(
                            state = state,
                            metrics = metrics,
                            laneHeight = laneHeight,
                            enabled = enabled,
                        )
                    }
                    // Whether the menu is shown depends only on contextMenu holding a target. The
                    // anchor box is offset to the target's x and y so the menu opens at the
                    // long-pressed point.
                    contextMenu.value?.let { target ->
                        Box(
                            modifier = Modifier
                                .offset(x = target.x, y = target.y)
                                .testTag("segment-menu-anchor"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // expanded is always true because removing the target removes the
                            // whole menu. Dismissing sets the state to null, and the next
                            // recomposition drops the anchor.
                            DropdownMenu(
                                expanded = true,
                                onDismissRequest = { contextMenu.value = null },
                                content = TimelineCanvasSegmentMenuContent(
                                    onContextAdjust = onContextAdjust,
                                    target = target,
                                    onContextRemove = onContextRemove,
                                    contextMenu = contextMenu
                                )
                            )
                        }
                    }
                }
            }
            // The panel is a sibling of the scrolling box inside the outer scope, so
            // Alignment.Center places it over the middle of the viewport rather than the scrolled
            // content.
            if (planLength <= 0.0) {
                // The new segment always starts at time 0.0. A selTrack outside the range, such as
                // -1 with 3 tracks, falls back to track 0. onOpenDrawer writes drawerOpen directly
                // on the state object instead of using a callback.
                EmptyPlanPanel(
                    denseEmptyState = denseEmptyState,
                    onCreateSegment = {
                        // Insert into the selected track when it is valid, otherwise into the first one
                        val trackCount = state.plan.tracks.size
                        val trackIndex = if (state.selTrack in 0..<trackCount) state.selTrack else 0
                        onInsertRequest(trackIndex, 0.0)
                    },
                    onOpenDrawer = { state.drawerOpen = true },
                    modifier = Modifier.align(Alignment.Center),
                )
            }
        }
    }
}
