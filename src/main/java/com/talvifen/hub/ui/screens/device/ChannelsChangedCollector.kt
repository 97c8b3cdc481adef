/*
 * Bridges a flow of string pairs to the workspace state, reloading its channels once per emitted
 * value.
 */
package com.talvifen.hub.ui.screens.device

import kotlinx.coroutines.flow.FlowCollector

/** 监听通道配置变化，收到任意变化都会刷新通道列表。 */
internal class ChannelsChangedCollector(private val state: DeviceWorkspaceState) : FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        state.refreshChannels()
    }
}
