/*
 * Renders a single secondary button that resumes or pauses all schedules, picking the action from
 * the current summary counts each time it is clicked. The caller supplies the label and the
 * enabled state.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant

@Composable
internal fun ScheduleSummaryBatchButton(
    pauseLabel: String,
    summary: ScheduleSummary,
    onResumeAll: () -> Unit,
    onPauseAll: () -> Unit,
    batchEnabled: Boolean,
    actionHeight: Dp
) {
    HubButton(
        text = pauseLabel,
        onClick = {
            if (summary.running == 0 && summary.paused > 0) onResumeAll() else onPauseAll()
        },
        modifier = Modifier.scheduleFocusRing().testTag("summary-batch"),
        variant = HubButtonVariant.Secondary,
        enabled = batchEnabled,
        height = actionHeight,
        contentPadding = PaddingValues(horizontal = 24.dp)
    )
}
