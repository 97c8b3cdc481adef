/*
 * Watches a flow of device IDs and fails the engine's run when the watched device's ID arrives
 * while the UI state is busy.
 */
package com.talvifen.hub.ui.screens.timeline

import com.talvifen.hub.core.timeline.TimelineEngine
import kotlinx.coroutines.flow.FlowCollector

private class DeviceDisconnectCollector(
    private val deviceId: String,
    private val state: TimelineUiState,
    private val engine: TimelineEngine
) : FlowCollector<String> {
    // Fails the running timeline when its target device disconnects.
    override suspend fun emit(value: String) {
        // Any other ID, or an idle state, leaves the engine untouched.
        if (value == deviceId && state.busy) {
            engine.fail("device_disconnect")
        }
    }
}
