/*
 * Binds a TimelineNumberField to a caller-owned MutableState string, so typed duration text
 * outlives recomposition.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class InsertSegmentDurationField(private val durationText: MutableState<String>) {

    @Composable
    fun RowScope.Content() {
        // Each edit writes straight back into durationText, which the field reads again when it
        // recomposes.
        TimelineNumberField(
            durationText.value, true, "insert-duration", "s",
            { durationText.value = it }, modifier = Modifier.weight(1f),
        )
    }
}
