/*
 * Wraps the serial port in an RTU link and attaches it to the transport as the USB source, logging
 * any failure under the HubMain tag instead of rethrowing it.
 */
package com.talvifen.hub

import android.util.Log

import com.talvifen.hub.transport.DeviceTransport
import com.talvifen.hub.transport.ModbusLink
import com.talvifen.hub.transport.RtuLink
import com.talvifen.hub.transport.SerialTransportPort

/** 审批通过 → 挂载 USB 端口为 RTU 链路；失败只记录日志。 */
internal class UsbApprovalAttach(
    private val transport: DeviceTransport,
    private val port: SerialTransportPort,
) {
    suspend operator fun invoke() {
        runCatching {
            // Building the link is inside runCatching as well, so errors from it are logged too.
            val source: ModbusLink =
                RtuLink(port, 1)
            transport.attachUsb(source)
        }.onFailure { Log.e("HubMain", "attachUsb 失败", it) }
    }
}
