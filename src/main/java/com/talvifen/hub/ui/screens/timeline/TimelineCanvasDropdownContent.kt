/*
 * Supplies the Adjust and Remove entries of a segment context menu. Each entry first clears the
 * shared menu state, which hides the menu. It then passes the target's track and segment values to
 * its callback. Test tags let UI tests find each entry.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Segment context menu items; each closes the menu before acting on [target]. */
@Composable
internal fun ColumnScope.TimelineCanvasDropdownContent(
    onContextAdjust: (Int, Int) -> Unit,
    target: SegmentMenuTarget,
    onContextRemove: (Int, Int) -> Unit,
    contextMenu: MutableState<SegmentMenuTarget?>,
) {
    // Both callbacks take (track, segment) in that order, matching their (Int, Int) parameters.
    DropdownMenuItem(
        text = { Text("Adjust") },
        onClick = {
            contextMenu.value = null
            onContextAdjust(target.track, target.segment)
        },
        modifier = Modifier.testTag("segment-menu-adjust"),
    )
    DropdownMenuItem(
        text = { Text("Remove") },
        onClick = {
            contextMenu.value = null
            onContextRemove(target.track, target.segment)
        },
        modifier = Modifier.testTag("segment-menu-remove"),
    )
}
