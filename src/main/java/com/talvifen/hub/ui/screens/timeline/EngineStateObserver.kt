/*
 * Collects the engine's state flow into an EngineStateCollector; observe suspends until that flow
 * ends or its coroutine is cancelled.
 */
package com.talvifen.hub.ui.screens.timeline

import com.talvifen.hub.core.timeline.TimelineEngine

internal class EngineStateObserver(
    private val engine: TimelineEngine,
    private val state: TimelineUiState
) {
    suspend fun observe() {
        engine.state.collect(EngineStateCollector(state))
    }
}
