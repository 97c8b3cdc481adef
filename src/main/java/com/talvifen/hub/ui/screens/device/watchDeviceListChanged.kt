/*
 * On each device-list change, refreshes the device first, then its channels.
 */
package com.talvifen.hub.ui.screens.device

internal suspend fun DeviceWorkspaceState.watchDeviceListChanged() {
    devices.deviceListChanged.collect {
        refreshDevice()
        refreshChannels()
    }
}
