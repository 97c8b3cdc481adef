/*
 * Ends the run in the timeline UI state when the engine reports completion, passing on only the
 * report's reason.
 */
package com.talvifen.hub.ui.screens.timeline

import com.talvifen.hub.core.timeline.Report
import kotlinx.coroutines.flow.FlowCollector

internal class ReportCollector(
    private val state: TimelineUiState
) : FlowCollector<Report> {
    override suspend fun emit(value: Report) {
        state.finishRun(value.reason)
    }
}
