package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.talvifen.hub.ui.R

/**
 * The ⋯ overflow's two items: "Adjust duration…" (closes the menu, switches
 * duration editing off end-anchoring and bumps the duration focus tick) and
 * "Remove" (closes the menu and calls [onRemoveRequest]).
 *
 * @param state the screen state the adjust item focuses.
 * @param onRemoveRequest invoked when the Remove item is picked.
 * @param moreOpen the ⋯ menu's open state, cleared by either item.
 */
@Composable
internal fun ColumnScope.AdjacencyMoreMenuItems(
    state: TimelineUiState,
    onRemoveRequest: () -> Unit,
    moreOpen: MutableState<Boolean>,
) {
    // Remembered per state, so the item keeps one click lambda across recompositions.
    val focusAdjust = remember(state) {
        {
            moreOpen.value = false
            state.durationByEnd = false
            // A counter rather than a flag, so picking the item twice in a row still changes the
            // value that observers watch.
            state.focusDurationTick += 1
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.timeline_seg_adjust_duration)) },
        onClick = focusAdjust,
        modifier = Modifier.testTag("more-adjust"),
    )
    // Keyed on onRemoveRequest, so a new callback replaces the cached lambda.
    val removeRequested = remember(onRemoveRequest) {
        {
            // The menu closes before the callback runs, so a removal that is cancelled or fails
            // still leaves the menu closed.
            moreOpen.value = false
            onRemoveRequest()
        }
    }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.timeline_rm)) },
        onClick = removeRequested,
        modifier = Modifier.testTag("more-remove"),
    )
}
