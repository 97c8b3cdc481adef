package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubTokens

@Composable
private fun TimelineToolbar(
    state: TimelineUiState,
    readOnly: Boolean,
    compact: Boolean,
    onUndo: () -> Unit,
    onInsert: () -> Unit,
) {
    // Both layouts keep the same height and "timeline-toolbar" tag, so tests find the toolbar
    // either way. The compact layout leaves out undo and insert, so onUndo and onInsert are never
    // called from it.
    if (compact) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(HubTokens.Control.buttonHeight.dp)
                .testTag("timeline-toolbar"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Modifier.weight only resolves inside RowScope, so it is built here and passed in as
            // the scale modifier.
            TimelineScaleControls(state, readOnly, Modifier.fillMaxWidth(), Modifier.weight(1f))
        }
    } else {
        Row(
            Modifier
                .fillMaxWidth()
                .height(HubTokens.Control.buttonHeight.dp)
                .testTag("timeline-toolbar"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TimelineEditActions(
                undoEnabled = !readOnly && state.canUndo,
                insertEnabled = !readOnly && state.plan.tracks.isNotEmpty(),
                onUndo = onUndo,
                onInsert = onInsert,
            )
            // This spacer takes the leftover width, pushing the scale controls to the right edge.
            Spacer(Modifier.weight(1f))
            TimelineScaleControls(state, readOnly, scaleModifier = Modifier.width(120.dp))
        }
    }
}

@Composable
private fun TimelineEditActions(
    undoEnabled: Boolean,
    insertEnabled: Boolean,
    onUndo: () -> Unit,
    onInsert: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = timelineButtonContentPadding,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        HubButton(
            text = timelineText("TimelinePage.k9fcefd8d"),
            onClick = onUndo,
            modifier = Modifier.testTag("timeline-undo"),
            variant = HubButtonVariant.Secondary,
            enabled = undoEnabled,
            contentPadding = contentPadding,
        )
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        HubButton(
            text = timelineText("TimelinePage.ka0ba075d"),
            onClick = onInsert,
            modifier = Modifier.testTag("timeline-insert"),
            variant = HubButtonVariant.Secondary,
            enabled = insertEnabled,
            contentPadding = contentPadding,
        )
    }
}
