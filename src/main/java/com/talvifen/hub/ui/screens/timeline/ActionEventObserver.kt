/*
 * Connects the engine's action-issued flow to an ActionEventCollector; observe suspends until that
 * flow ends or its coroutine is cancelled, so it needs its own coroutine.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.State
import com.talvifen.hub.core.timeline.TimelineEngine
import com.talvifen.hub.ui.AppLanguage

private class ActionEventObserver(
    private val engine: TimelineEngine,
    private val state: TimelineUiState,
    private val currentLang: State<AppLanguage>
) {
    suspend fun observe() {
        engine.actionIssued.collect(ActionEventCollector(state, currentLang))
    }
}
