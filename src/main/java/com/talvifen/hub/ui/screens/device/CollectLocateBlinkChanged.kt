/*
 * Mirrors the active device's locate-blink flag into this state through LocateBlinkCollector.
 */
package com.talvifen.hub.ui.screens.device

internal suspend fun DeviceWorkspaceState.collectLocateBlinkChanged() {
    devices.locateBlinkChanged.collect(LocateBlinkCollector(this))
}
