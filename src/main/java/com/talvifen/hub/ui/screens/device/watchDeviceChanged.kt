/*
 * Refreshes the device view once per emission of the devices change stream.
 */
package com.talvifen.hub.ui.screens.device

internal suspend fun DeviceWorkspaceState.watchDeviceChanged() {
    devices.deviceChanged.collect {
        refreshDevice()
    }
}
