package com.talvifen.hub

import androidx.compose.runtime.MutableIntState

import com.talvifen.hub.core.DeviceManager

/** Bumps devicesVersion whenever a device reports a change. */
 suspend fun watchDeviceChanges(devices: DeviceManager, devicesVersion: MutableIntState) {
    // Suspends until the flow ends; the collector ignores each emitted string.
    devices.deviceChanged.collect(DeviceChangedCollector(devicesVersion))
}
