/*
 * Passes manager message strings to the workspace state, but only when their device id equals the
 * active one.
 */
package com.talvifen.hub.ui.screens.device

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceEventCollector(
    private val state: DeviceWorkspaceState,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        val (id, msg) = value
        if (id == state.activeId) state.onManagerEvent(msg)
    }
}
