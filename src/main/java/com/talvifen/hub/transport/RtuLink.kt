package com.talvifen.hub.transport

import com.talvifen.hub.core.modbus.TalvifenModbus
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Modbus RTU master over a byte-stream [port].
 * The response is matched on the function code; the slave address of the reply is not checked.
 */
class RtuLink(
    private val port: SerialPort,
    private val slaveAddr: Int = 1,
    private val timeoutMs: Long = 500L,
) : ModbusLink {
    override suspend fun transact(func: Int, pduData: ByteArray): ByteArray {
        // A closed port is reported as a timeout, so callers handle it the same way as a missing
        // reply.
        if (!port.isOpen()) throw ModbusTimeoutException()
        port.write(TalvifenModbus.buildRtuFrame(slaveAddr, func, pduData))
        val frame = withTimeoutOrNull(timeoutMs) { port.awaitFrame() }
            ?: run {
                // Clears any late reply so the next transact does not read it as its own response.
                port.reset()
                throw ModbusTimeoutException()
            }
        val (_, pdu) = TalvifenModbus.parseRtuFrame(frame)
            ?: throw ModbusException(1)
        // Checked before the function-code match so the device's own exception code is reported
        // instead of the generic code 1.
        if (pdu.isException) throw ModbusException(TalvifenModbus.exceptionCode(pdu.data))
        if (pdu.func != func) throw ModbusException(1)
        return pdu.data
    }

    override val isOpen: Boolean get() = port.isOpen()

    override fun close() {
        port.reset()
    }
}
