/*
 * Forwards each device event whose id matches the active device to onManagerEvent.
 */
package com.talvifen.hub.ui.screens.device

internal suspend fun DeviceWorkspaceState.collectDeviceEvents() {
    devices.deviceEvent.collect(DeviceEventCollector(this))
}
