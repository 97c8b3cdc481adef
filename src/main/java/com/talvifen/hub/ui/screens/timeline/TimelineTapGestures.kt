package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/** Runs the timeline gesture handler for each gesture while [enabled]. */
suspend fun PointerInputScope.handleTimelineGestures(
    enabled: Boolean,
    latestMetrics: State<CanvasMetrics>,
    latestState: State<TimelineUiState>,
) {
    // Keeps no gesture loop running while disabled; State arguments let it read current metrics
    // and state.
    if (!enabled) return
    awaitEachGesture { timelineGestureHandler(latestMetrics, latestState) }
}
