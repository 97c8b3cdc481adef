/*
 * Routes the engine's playhead flow into a PlayheadCollector; observe suspends while collecting,
 * so it needs a coroutine of its own.
 */
package com.talvifen.hub.ui.screens.timeline

import com.talvifen.hub.core.timeline.TimelineEngine

private class PlayheadObserver(
    private val engine: TimelineEngine,
    private val state: TimelineUiState
) {
    suspend fun observe() {
        engine.playhead.collect(PlayheadCollector(state))
    }
}
