/*
 * Hooks the engine's finished flow to a ReportCollector, so every completion report ends the UI
 * run; observe suspends while collecting.
 */
package com.talvifen.hub.ui.screens.timeline

import com.talvifen.hub.core.timeline.TimelineEngine

private class ReportObserver(
    private val engine: TimelineEngine,
    private val state: TimelineUiState
) {
    suspend fun observe() {
        engine.finished.collect(ReportCollector(state))
    }
}
