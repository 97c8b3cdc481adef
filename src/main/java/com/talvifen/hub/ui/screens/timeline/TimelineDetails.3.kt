package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.ui.design.HubFonts
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.localHubColors

// Details card for the chosen segment: on/off toggle with status dot, its duration and a caption.
@Composable
internal fun SummaryColumn(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    channelId: String,
    enabled: Boolean,
) {
    val colors = localHubColors.current
    // The indices must be valid for state.plan; an out-of-range track or segment index throws here
    // before anything is drawn.
    val segment = state.plan.tracks[trackIndex].segments[segmentIndex]

    DetailsCard(
        title = timelineText("SegmentDetailsPanel.k46d4c1b4"),
        headerEnd = {
            Text(
                text = channelId,
                color = colors.text,
                fontSize = HubTokens.Font.bodySize.sp,
                fontWeight = FontWeight.SemiBold,
            )
        },
        body = {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(HubTokens.Control.buttonHeight.dp),
                horizontalArrangement =
                    Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // checked is read from the segment and not kept locally, so the toggle always
                // shows what state holds after setSegmentState. UI tests find it by the
                // "details-toggle" tag, so renaming the tag breaks them.
                CompactToggle(
                    checked = segment.state == Segment.State.On,
                    enabled = enabled,
                    onCheckedChange = { state.setSegmentState(trackIndex, segmentIndex, it) },
                    modifier = Modifier.testTag("details-toggle"),
                )
                // The dot colour and the label below use the same On test, so they always agree;
                // any state other than On is shown as off.
                Box(
                    Modifier
                        .size(TimelineLayout.statusDot)
                        .background(
                            if (segment.state == Segment.State.On) {
                                colors.timelineOnBorder
                            } else {
                                colors.timelineOffBorder
                            },
                            CircleShape,
                        ),
                )
                // This must stay keyed on the same On check as the toggle and the dot, or the
                // label can disagree with them.
                val s =
                    if (segment.state == Segment.State.On) {
                        timelineText("SegmentDetailsPanel.kb30e3f20")
                    } else {
                        timelineText("SegmentDetailsPanel.k523c0c21")
                    }
                Text(text = s, color = colors.text, fontSize = HubTokens.Font.bodySize.sp)
            }
            Text(
                text = fmtSeconds1(segment.duration()),
                color = colors.text,
                fontSize = HubTokens.Font.pageTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = HubFonts.mono,
            )
            Text(
                text = timelineText("SegmentDetailsPanel.k29d0552d"),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
            )
        },
    )
}
