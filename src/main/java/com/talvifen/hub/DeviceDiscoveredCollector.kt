/*
 * Passes each discovered device identity unchanged to the transport's onDeviceDiscovered, one at a
 * time as the flow emits them.
 */
package com.talvifen.hub

import com.talvifen.hub.transport.DeviceTransport
import com.talvifen.hub.transport.DiscoveredIdentity

import kotlinx.coroutines.flow.FlowCollector

/** 把探测发现的设备身份交给运输层。 */
internal class DeviceDiscoveredCollector(
    private val transport: DeviceTransport,
) : FlowCollector<DiscoveredIdentity> {
    override suspend fun emit(value: DiscoveredIdentity) {
        transport.onDeviceDiscovered(value)
    }
}
