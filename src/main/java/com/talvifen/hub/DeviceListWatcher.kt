package com.talvifen.hub

import androidx.compose.runtime.MutableIntState

import com.talvifen.hub.core.DeviceManager

/** Bumps devicesVersion whenever the device list changes. */
 suspend fun watchDeviceListChanges(devices: DeviceManager, devicesVersion: MutableIntState) {
    // Suspends for the flow's lifetime; each emission bumps once, whatever its value.
    devices.deviceListChanged.collect { devicesVersion.intValue++ }
}
