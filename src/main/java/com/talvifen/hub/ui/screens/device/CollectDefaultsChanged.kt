/*
 * Routes default changes to ChannelsChangedCollector, which is bound to this workspace state.
 */
package com.talvifen.hub.ui.screens.device

internal suspend fun DeviceWorkspaceState.collectDefaultsChanged() {
    tags.defaultsChanged.collect(ChannelsChangedCollector(this))
}
