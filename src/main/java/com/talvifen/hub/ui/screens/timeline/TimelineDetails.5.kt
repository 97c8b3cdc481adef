package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

// Draws the previous and next segment rows, the note field and the more-actions menu.
@Composable
private fun AdjacencyColumn(
    state: TimelineUiState,
    trackIndex: Int,
    segmentIndex: Int,
    enabled: Boolean,
    onRemoveRequest: () -> Unit,
) {
    val colors = LocalHubColors.current
    // Both indices must be valid for the plan. The lookup of segments[segmentIndex] for the note
    // throws otherwise.
    val segments = state.plan.tracks[trackIndex].segments
    // At the first or last segment these are null. The matching row then gets no segment, and its
    // click handler skips selectSegment.
    val previous = segments.getOrNull(segmentIndex - 1)
    val next = segments.getOrNull(segmentIndex + 1)
    var moreOpen by remember { mutableStateOf(false) }
    // Keyed on the track and segment indices so that selecting another segment reloads the field
    // from that segment's note. While the same segment stays selected, a change made to the note
    // elsewhere does not refresh this text.
    var noteText by remember(trackIndex, segmentIndex) { mutableStateOf(segments[segmentIndex].note) }
    DetailsCard(
        title = timelineText("SegmentDetailsPanel.k46e2090d"),
        height = HubTokens.Control.buttonHeight.dp,
        header = {
            Box {
                // When enabled is false the menu cannot be opened.
                Box(
                    modifier = Modifier
                        .height(HubTokens.Control.buttonHeight.dp)
                        .widthIn(min = HubTokens.Control.hitAreaMin.dp)
                        .hubFocusRing()
                        .clickable(enabled = enabled) { moreOpen = true }
                        .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp)
                        .testTag("details-more"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        timelineText("SegmentDetailsPanel.k9b0c6c78"),
                        color = colors.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                    )
                }
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                    // The menu is closed before onRemoveRequest runs, so it is not left expanded
                    // over whatever the removal shows.
                    DropdownMenuItem(
                        text = { Text("Remove") },
                        onClick = {
                            moreOpen = false
                            onRemoveRequest()
                        },
                    )
                }
            }
        },
        body = {
            AdjacencyRow(
                label = timelineText("SegmentDetailsPanel.kc3bfc086"),
                segment = previous,
                enabled = enabled,
                tag = "detail-prev",
            ) { if (previous != null) state.selectSegment(trackIndex, segmentIndex - 1) }
            AdjacencyRow(
                label = timelineText("SegmentDetailsPanel.kd128308d"),
                segment = next,
                enabled = enabled,
                tag = "detail-next",
            ) { if (next != null) state.selectSegment(trackIndex, segmentIndex + 1) }
            Row(
                modifier = Modifier.fillMaxWidth().height(HubTokens.Control.buttonHeight.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            ) {
                Text(
                    timelineText("SegmentDetailsPanel.k26670dda"),
                    color = colors.textSecondary,
                    fontSize = HubTokens.Font.captionSize.sp,
                    modifier = Modifier.width(48.dp),
                )
                // The session key is unique per segment, for example "note-0-3" for track 0,
                // segment 3. Each keystroke updates the local text before writing to state.
                TimelineTextField(
                    value = noteText,
                    enabled = enabled,
                    tag = "details-note",
                    onValueChange = {
                        noteText = it
                        state.beginFieldSession("note-$trackIndex-$segmentIndex")
                        state.setSegmentNote(trackIndex, segmentIndex, it)
                    },
                    onSessionEnd = { state.endFieldSession() },
                )
            }
        },
    )
}
