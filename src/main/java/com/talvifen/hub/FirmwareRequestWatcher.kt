/*
 * Collects the device manager's firmware upgrade request flow and passes each request to
 * FirmwareRequestCollector, which starts it on the transport.
 */
package com.talvifen.hub

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.transport.DeviceTransport

/** 设备管理发起固件升级后把升级请求交给运输层执行。 */
internal class FirmwareRequestWatcher(
    private val coreDevices: DeviceManager,
    private val transport: DeviceTransport,
) {
    suspend operator fun invoke() {
        coreDevices.firmwareUpgradeRequested.collect(FirmwareRequestCollector(transport))
    }
}
