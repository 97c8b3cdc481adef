/*
 * Starts a firmware upgrade on the transport for each emitted pair, using the first element as the
 * id string and the second as the package.
 */
package com.talvifen.hub

import com.talvifen.hub.core.FirmwarePackage
import com.talvifen.hub.transport.DeviceTransport

import kotlinx.coroutines.flow.FlowCollector

/** 设备管理发起固件升级后把升级请求交给运输层执行。 */
internal class FirmwareRequestCollector(
    private val transport: DeviceTransport,
) : FlowCollector<Pair<String, FirmwarePackage>> {
    override suspend fun emit(value: Pair<String, FirmwarePackage>) {
        transport.startFirmwareUpgrade(value.first, value.second)
    }
}
