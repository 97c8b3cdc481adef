/*
 * Shows a start time as read-only body text in a Row: fmtSeconds2's output plus an " s" suffix.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens

private class InsertSegmentStartTimeText(private val startTime: Double, private val hub: HubColors) {

    @Composable
    fun RowScope.Content() {
        // startTime is a plain constructor value, not state, so showing a different time needs a
        // new instance.
        Text(
            "${fmtSeconds2(startTime)} s",
            modifier = Modifier.weight(1f),
            color = hub.text,
            fontSize = HubTokens.Font.bodySize.sp,
        )
    }
}
