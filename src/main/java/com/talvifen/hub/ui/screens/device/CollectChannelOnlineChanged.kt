/*
 * Feeds every channel-online change to a collector bound to this state.
 */
package com.talvifen.hub.ui.screens.device

internal suspend fun DeviceWorkspaceState.collectChannelOnlineChanged() {
    tags.channelOnlineChanged.collect(ChannelOnlineCollector(this))
}
