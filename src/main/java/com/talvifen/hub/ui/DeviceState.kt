/*
 * Exposes a device and its channel list to Compose, reading both once for the first frame and then
 * refreshing each from change flows that a keyed LaunchedEffect collects.
 */
package com.talvifen.hub.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import kotlinx.coroutines.launch

@Composable
internal fun rememberDeviceState(tags: TagDatabase, devices: DeviceManager, deviceId: String): Pair<Device?, List<Channel>> {
    // The same keys as the effect reset both states on any key change, so the first composition
    // shows current data before the collectors start.
    val deviceState = remember(tags, devices, deviceId) { mutableStateOf(devices.deviceById(deviceId)) }
    val channelsState = remember(tags, devices, deviceId) { mutableStateOf(tags.channels(deviceId)) }

    // Reload the device and its channels whenever any of the change flows emits
    LaunchedEffect(tags, devices, deviceId) {
        // Each collector runs in its own child coroutine because collect suspends until its flow
        // ends, so sequential collects would block the later ones.
        launch { tags.tagChanged.collect { channelsState.value = tags.channels(deviceId) } }
        launch { tags.deviceOnlineChanged.collect { channelsState.value = tags.channels(deviceId) } }
        launch { devices.deviceChanged.collect { deviceState.value = devices.deviceById(deviceId) } }
        launch { devices.deviceListChanged.collect { deviceState.value = devices.deviceById(deviceId) } }
    }

    // Reading both values here makes the caller recompose whenever either state changes.
    return deviceState.value to channelsState.value
}
