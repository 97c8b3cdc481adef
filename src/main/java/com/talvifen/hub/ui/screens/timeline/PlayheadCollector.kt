/*
 * Copies each emitted playhead position straight into the UI state, overwriting the previous value
 * without filtering.
 */
package com.talvifen.hub.ui.screens.timeline

import kotlinx.coroutines.flow.FlowCollector

internal class PlayheadCollector(
    private val state: TimelineUiState
) : FlowCollector<Double> {
    override suspend fun emit(value: Double) {
        state.playhead = value
    }
}
