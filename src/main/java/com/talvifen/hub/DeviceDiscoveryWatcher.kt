/*
 * Collects the UDP discovery flow and routes each identity through DeviceDiscoveredCollector to
 * the transport, suspending while collection runs.
 */
package com.talvifen.hub

import com.talvifen.hub.transport.DeviceTransport
import com.talvifen.hub.transport.UdpDiscovery

/** 监听 UDP 探测发现的设备身份并交给运输层。 */
internal class DeviceDiscoveryWatcher(
    private val discovery: UdpDiscovery,
    private val transport: DeviceTransport,
) {
    suspend operator fun invoke() {
        discovery.deviceDiscovered.collect(DeviceDiscoveredCollector(transport))
    }
}
