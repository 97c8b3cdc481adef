/*
 * Installs the timeline's scroll gesture handling on a pointer input scope. When disabled it
 * returns at once and handles no gestures. Otherwise awaitEachGesture runs the handler for every
 * gesture and passes on the layout values and the horizontal scroll state unchanged.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/** Runs the timeline scroll gesture handler for each gesture while [enabled]. */
suspend fun PointerInputScope.handleScrollGestures(
    enabled: Boolean,
    secondsPerPixel: Double,
    paddingPx: Float,
    span: Double,
    usableWidthPx: Float,
    viewportWidthPx: Float,
    planLength: Double,
    horizontalScroll: ScrollState,
    latestState: State<TimelineUiState>,
) {
    if (!enabled) return
    awaitEachGesture {
        // Reading latestState through State lets each gesture see the current UI state, while the
        // other values stay fixed from this call.
        timelineScrollGestureHandler(
            secondsPerPixel, paddingPx, span, usableWidthPx,
            viewportWidthPx, planLength, horizontalScroll, latestState,
        )
    }
}
