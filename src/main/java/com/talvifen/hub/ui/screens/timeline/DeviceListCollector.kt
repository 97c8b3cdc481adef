/*
 * Refreshes the device list state from the device manager whenever the Unit signal flow emits; the
 * signal carries no data, so each emit re-reads the whole list.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.MutableState
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import kotlinx.coroutines.flow.FlowCollector

private class DeviceListCollector(
    private val devices: DeviceManager,
    private val deviceList: MutableState<List<Device>>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        deviceList.value = devices.devices()
    }
}
