/*
 * Reloads channels when a channel-online pair's first string equals the active device id; the
 * second string is unused.
 */
package com.talvifen.hub.ui.screens.device

import kotlinx.coroutines.flow.FlowCollector

internal class ChannelOnlineCollector(
    private val state: DeviceWorkspaceState,
) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) { if (value.first == state.activeId) state.refreshChannels() }
}
