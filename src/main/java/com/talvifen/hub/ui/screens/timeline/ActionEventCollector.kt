/*
 * Feeds each collected action event into the timeline UI state as a preview entry, making one
 * append call per emitted value.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.State
import com.talvifen.hub.core.timeline.ActionEv
import com.talvifen.hub.ui.AppLanguage
import kotlinx.coroutines.flow.FlowCollector

internal class ActionEventCollector(
    private val state: TimelineUiState,
    private val currentLang: State<AppLanguage>
) : FlowCollector<ActionEv> {
    override suspend fun emit(value: ActionEv) {
        state.appendPreviewEvent(
            value.channelId,
            value.on,
            value.elapsedSeconds,
            timelineTextFor(state.runSourceKey, currentLang.value)
        )
    }
}
