/*
 * Pairs a CompactToggle with a label that both depend on one caller-owned MutableState flag, laid
 * out in the caller's Row.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens

private class InsertSegmentToggleRow(
    private val hub: HubColors,
    private val on: MutableState<Boolean>,
) {

    @Composable
    fun RowScope.Content() {
        // The toggle is always enabled, and each change is written into the shared flag, which
        // recomposes this row and anything else reading it.
        CompactToggle(
            checked = on.value,
            enabled = true,
            onCheckedChange = { on.value = it },

            modifier = Modifier.testTag("insert-toggle"),
        )
        // The label picks one of two timelineText keys from the same flag, so its wording follows
        // the toggle.
        Text(
            if (on.value) {
                timelineText("SegmentPopover.kb30e3f20")
            } else {
                timelineText("SegmentPopover.k523c0c21")
            },
            color = hub.text,
            fontSize = HubTokens.Font.bodySize.sp,
        )
    }
}
