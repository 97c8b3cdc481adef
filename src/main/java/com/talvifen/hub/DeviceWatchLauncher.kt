/*
 * Starts both device watchers concurrently; they share one devicesVersion counter.
 */
package com.talvifen.hub

import androidx.compose.runtime.MutableIntState

import com.talvifen.hub.core.DeviceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

 fun CoroutineScope.launchDeviceWatchers(devices: DeviceManager, devicesVersion: MutableIntState) {
    // Each watcher gets its own launch because collect suspends until its flow ends.
    launch { watchDeviceListChanges(devices, devicesVersion) }
    launch { watchDeviceChanges(devices, devicesVersion) }
}
