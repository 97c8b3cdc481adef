/*
 * Reloads channels when the active device's online flag changes; the Boolean itself is never read.
 */
package com.talvifen.hub.ui.screens.device

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceOnlineCollector(
    private val state: DeviceWorkspaceState,
) : FlowCollector<Pair<String, Boolean>> {
    override suspend fun emit(value: Pair<String, Boolean>) { if (value.first == state.activeId) state.refreshChannels() }
}
