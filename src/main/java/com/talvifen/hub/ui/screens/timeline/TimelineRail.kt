/*
 * Draws the track rail beside a timeline: a caption header above a clipped, vertically draggable
 * list with one row per entry in state.plan.tracks, plus a thin scrollbar when the rows overflow.
 * The caller owns the scroll position: drag deltas go out through onVerticalDrag, and the rows are
 * shifted by the verticalScrollPx passed back in, so the rail can stay in step with anything else
 * that reads that value. Each row shows a dot and a label for the segment that segmentAtPlayhead
 * picks for the current playhead. A row and its divider together take one laneHeight, which the
 * content-height and scrollbar math rely on.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import kotlin.math.max

/**
 * Because widthIn comes before width, a requested width below the minimum (compactRailWidth or
 * railMinWidth) is raised to that minimum rather than honoured.
 */
@Composable
fun TimelineRail(
    state: TimelineUiState,
    deviceName: String,
    width: Dp,
    verticalScrollPx: Float,
    onVerticalDrag: (deltaPx: Float) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val colors = LocalHubColors.current
    val density = LocalDensity.current
    // Negated so that a growing scroll value moves the rows upward; a value of 120 px becomes an
    // offset of -120 px converted to dp.
    val bodyOffset = with(density) { (-verticalScrollPx).toDp() }
    val noDeviceText = timelineText("TrackRail.k302646ec")

    // rememberUpdatedState lets the draggable state below be created once yet always forward to
    // the newest onVerticalDrag passed in, so a new lambda on recomposition does not rebuild the
    // drag handling.
    val currentOnVerticalDrag by rememberUpdatedState(onVerticalDrag)
    val dragState = rememberDraggableState { currentOnVerticalDrag(it) }

    Row(
        modifier = modifier
            .widthIn(min = if (compact) TimelineLayout.compactRailWidth else HubTokens.Timeline.railMinWidth.dp)
            .width(width)
            .fillMaxHeight()
            .background(colors.surface)
            .testTag("timeline-rail"),
    ) {
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
        ) {
            // Header
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HubTokens.Timeline.rulerHeight.dp)
                    .background(colors.surfaceSunken)
                    .padding(horizontal = if (compact) 4.dp else HubTokens.SpaceSemantic.insideControlX.dp)
                    .testTag("timeline-rail-header"),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    text = timelineText("TrackRail.ke22d1659"),
                    color = colors.textSecondary,
                    fontSize = HubTokens.Font.captionSize.sp,
                )
            }

            // clipToBounds hides rows shifted above or below this box, and draggable reports raw
            // vertical deltas that the caller turns into the next verticalScrollPx.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .clipToBounds()
                    .draggable(
                        orientation = Orientation.Vertical,
                        state = dragState,
                    )
                    .testTag("timeline-rail-body"),
            ) {
                val viewportHeightPx = constraints.maxHeight.toFloat()
                // Total row height assumes every row is exactly one laneHeight, which holds
                // because each row is laneHeight minus 1 dp plus a 1 dp divider.
                val contentHeightPx = with(density) {
                    (state.plan.tracks.size * HubTokens.Timeline.laneHeight).dp.toPx()
                }
                // The 0.5 px margin keeps rounding in the dp-to-px conversion from showing a
                // scrollbar when the rows fit the viewport.
                val canScroll = contentHeightPx > viewportHeightPx + 0.5f
                // Clamped to zero when the rows fit; the scrollbar math only divides by it when
                // canScroll holds, so it is then above 0.5 px.
                val scrollRange = (contentHeightPx - viewportHeightPx).coerceAtLeast(0f)

                // With no tracks the body shows only the placeholder text, and the scrollbar check
                // below stays false because the content height is zero.
                if (state.plan.tracks.isEmpty()) {
                    Text(
                        text = noDeviceText,
                        modifier = Modifier.padding(HubTokens.SpaceSemantic.insideControlX.dp),
                        color = colors.textSecondary,
                        fontSize = HubTokens.Font.bodySize.sp,
                    )
                } else {
                    // unbounded wrapContentHeight lets this column measure taller than the
                    // viewport, so every row keeps its full height and the clip trims the
                    // overflow.
                    Column(
                        modifier = Modifier
                            .offset(y = bodyOffset)
                            .wrapContentHeight(align = Alignment.Top, unbounded = true),
                    ) {
                        state.plan.tracks.forEachIndexed { index, track ->
                            TimelineRailRow(
                                state = state,
                                index = index,
                                channelId = track.channelId,
                                segments = track.segments,
                                deviceName = deviceName,
                                showDeviceName = !compact,
                            )
                        }
                    }
                }

                if (canScroll) {
                    // The thumb takes the viewport's share of the content: a 600 px viewport over
                    // 1200 px of rows gives 300 px, never under 16 dp and never taller than the
                    // viewport.
                    val thumbHeightPx = max(with(density) { 16.dp.toPx() }, viewportHeightPx * viewportHeightPx / contentHeightPx).coerceAtMost(viewportHeightPx)
                    val trackTravelPx = (viewportHeightPx - thumbHeightPx).coerceAtLeast(0f)
                    // Position along the track: with 600 px of rows hidden, scrolling 300 px gives
                    // 0.5, and a 300 px travel puts the thumb 150 px down; the clamp keeps an
                    // overscrolled value inside the track.
                    val progress = (verticalScrollPx / scrollRange).coerceIn(0f, 1f)
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .width(4.dp)
                            .fillMaxHeight()
                            .background(colors.border, RoundedCornerShape(2.dp))
                            .testTag("timeline-vertical-scrollbar"),
                    ) {
                        Box(
                            modifier = Modifier
                                .width(4.dp)
                                .height(with(density) { thumbHeightPx.toDp() })
                                .offset(y = with(density) { (trackTravelPx * progress).toDp() })
                                .background(colors.textSecondary.copy(alpha = 0.75f), RoundedCornerShape(2.dp))
                                .testTag("timeline-vertical-scrollbar-thumb"),
                        )
                    }
                }
            }
        }

        // Right divider
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(colors.border),
        )
    }
}

/**
 * Draws one track row plus the 1 dp divider under it; the dot colour and the state label both come
 * from the same segment found for the playhead.
 */
@Composable
private fun TimelineRailRow(
    state: TimelineUiState,
    index: Int,
    channelId: String,
    segments: List<Segment>,
    deviceName: String,
    showDeviceName: Boolean = true,
) {
    val colors = LocalHubColors.current

    // The result is null only when the track has no segments, which gives the neutral border
    // colour and a dash.
    val segment = segmentAtPlayhead(segments, state.playhead)
    val dotColor = when (segment?.state) {
        Segment.State.On -> colors.timelineOnBorder
        Segment.State.Off -> colors.timelineOffBorder
        null -> colors.border
    }
    val stateLabel = when (segment?.state) {
        Segment.State.On -> timelineText("TrackRail.kb30e3f20")
        Segment.State.Off -> timelineText("TrackRail.k523c0c21")
        null -> "—"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            // One dp less than a lane, so row and divider together match a canvas lane.
            .height(HubTokens.Timeline.laneHeight.dp - 1.dp)
            .background(if (index % 2 == 1) colors.surfaceSunken else colors.surface)

            .padding(horizontal = HubTokens.SpaceSemantic.insideControlX.dp)
            .testTag("rail-track-$index"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color = dotColor, shape = CircleShape)
                .testTag("rail-dot-$index"),
        )
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = channelId,
                color = colors.text,
                fontSize = HubTokens.Font.bodySize.sp,
                fontWeight = FontWeight.SemiBold,
                style = TextStyle(
                    lineHeight = HubTokens.Font.captionSize.sp,
                ),
            )
            // The device name line is dropped in compact mode, leaving only the channel id.
            if (showDeviceName) {
                Text(
                    text = deviceName,
                    color = colors.textSecondary,
                    fontSize = HubTokens.Font.captionSize.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        lineHeight = HubTokens.Font.captionSize.sp,
                    ),
                )
            }
        }
        Text(
            text = stateLabel,
            color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
        )
    }
    // horizontal divider between rows
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.border),
    )
}

/**
 * Finds the first segment, in list order, whose half-open span [startTime, endTime) holds the
 * playhead; a playhead exactly on an end time therefore belongs to the next segment.
 */
private fun segmentAtPlayhead(segments: List<Segment>, playhead: Double): Segment? {
    if (segments.isEmpty()) return null
    // A negative playhead skips the search entirely, and a playhead that falls in no segment gets
    // the same fallback below.
    if (playhead >= 0) {
        val found = segments.firstOrNull { seg ->
            playhead >= seg.startTime && playhead < seg.endTime
        }
        if (found != null) return found
    }
    // Falling back to the first segment means a non-empty track always shows an On or Off state,
    // even before or after all of its segments.
    return segments.firstOrNull()
}
