package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.localHubColors

// One adjacent segment: a state swatch followed by a single-line caption.
// Clicking is only enabled when a neighbour exists.
@Composable
private fun AdjacencyRow(
    label: String,
    neighbour: Segment?,
    enabled: Boolean,
    customTag: String,
    onSelect: () -> Unit
) {
    val c = localHubColors.current
    // The row is clickable only when both `enabled` is true and a neighbour exists, so an empty
    // slot stays inert even if the caller passes `enabled = true`.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HubTokens.Control.buttonHeight.dp)
            .clickable(enabled = enabled && neighbour != null, onClick = onSelect)
            .testTag(customTag),
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 48 dp swatch column keeps captions aligned across rows, whether or not a
        // neighbour exists.
        Box(
            modifier = Modifier
                .width(48.dp)
                .height(HubTokens.Control.buttonHeight.dp),
            contentAlignment = Alignment.Center
        ) {
            // A missing neighbour still draws a swatch, in sunken surface and plain border
            // colours, so empty rows keep the same shape.
            val fill = when (neighbour?.state) {
                Segment.State.On -> c.timelineOnFill
                Segment.State.Off -> c.timelineOffFill
                null -> c.surfaceSunken
            }
            val border = when (neighbour?.state) {
                Segment.State.On -> c.timelineOnBorder
                Segment.State.Off -> c.timelineOffBorder
                null -> c.border
            }
            Box(
                modifier = Modifier
                    .width(28.dp)
                    .height(8.dp)
                    .background(fill, RoundedCornerShape(4.dp))
                    .border(1.dp, border, RoundedCornerShape(4.dp))
            )
        }
        val caption = if (neighbour == null) {
            "—"
        } else {
            // Any state other than On takes the second label, which with the two states shown
            // means Off.
            val stateLabel = if (neighbour.state == Segment.State.On) {
                timelineText("SegmentDetailsPanel.kb30e3f20")
            } else {
                timelineText("SegmentDetailsPanel.k523c0c21")
            }
            "$stateLabel · ${fmtSeconds1(neighbour.duration())} s"
        }
        // A single line with ellipsis keeps long captions inside the fixed row height.
        Text(
            text = "$label $caption",
            color = if (neighbour == null) c.textDisabled else c.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
