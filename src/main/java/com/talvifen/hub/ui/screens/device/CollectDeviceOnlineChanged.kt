/*
 * Refreshes channels when the active device's online flag changes; other devices' changes are
 * dropped.
 */
package com.talvifen.hub.ui.screens.device

internal suspend fun DeviceWorkspaceState.collectDeviceOnlineChanged() {
    tags.deviceOnlineChanged.collect(DeviceOnlineCollector(this))
}
