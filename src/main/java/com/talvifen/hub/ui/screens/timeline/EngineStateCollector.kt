/*
 * Forwards each engine state string to applyEngineState, which updates the shared timeline UI
 * state.
 */
package com.talvifen.hub.ui.screens.timeline

import kotlinx.coroutines.flow.FlowCollector

internal class EngineStateCollector(
    private val state: TimelineUiState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        applyEngineState(state, value)
    }
}
