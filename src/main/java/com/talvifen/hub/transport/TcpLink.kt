/*
 * Sends Modbus requests over a connected socket and waits for the matching reply, using either raw
 * RTU framing or MBAP framing, as chosen at construction. A background coroutine reads socket
 * bytes, feeds them to the framer for that mode under a lock, and queues each complete frame in an
 * unbounded channel. Each transaction writes its request, then takes frames from the channel under
 * a timeout until one matches. RTU replies must match the slave address and function; MBAP replies
 * must match the transaction and unit id. On timeout, both framers and any queued frames are
 * cleared, so stale data cannot be matched to the next request.
 */
package com.talvifen.hub.transport

import com.talvifen.hub.core.modbus.RtuFramer
import com.talvifen.hub.core.modbus.TcpFramer
import com.talvifen.hub.core.modbus.TalvifenModbus
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Modbus client over a TCP socket.
 * [TcpFraming.Rtu] talks raw RTU (CRC) over the socket; [TcpFraming.Mbap] uses
 * standard Modbus TCP (MBAP header, no CRC).
 */
class TcpLink(
    private val socket: Socket,
    private val unitId: Int = 1,
    private val timeoutMs: Long = 500,
    private val framing: TcpFraming = TcpFraming.Rtu,
    private val slaveAddr: Int = 1,
) : ModbusLink {

    /**
     * MBAP transaction id of the most recent request; transactMbap keeps it in 1..65535.
     */
    private var txId = 0

    private val rtuFramer = RtuFramer(RtuFramer.Mode.Response)
    private val mbapFramer = TcpFramer()
    /**
     * The reader coroutine feeds the framers while resetFramer may reset them from a caller's
     * coroutine, so both sides lock on this.
     */
    private val framerLock = Any()

    /**
     * Unlimited capacity means trySend in the reader never fails while the channel is open.
     */
    private val frames = Channel<ByteArray>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val input = BufferedInputStream(socket.getInputStream())
    private val output = BufferedOutputStream(socket.getOutputStream())

    init {
        // Reader loop: splits the incoming byte stream into frames until the socket ends.
        scope.launch {
            val buf = ByteArray(1024)
            try {
                while (true) {
                    // A negative count means the peer closed the stream, which ends the loop.
                    val n = input.read(buf)
                    if (n < 0) break
                    // Passes only the n bytes actually read, not the rest of the reused buffer.
                    val chunk = buf.copyOfRange(0, n)
                    val read = synchronized(framerLock) {
                        if (framing == TcpFraming.Rtu) rtuFramer.feed(chunk)
                        else mbapFramer.feed(chunk)
                    }
                    read.forEach { frames.trySend(it) }
                }
            } catch (_: Exception) {
            } finally {
                // Closing makes a pending receive in awaitRtu or awaitMbap throw, so they return
                // null and the transaction fails at once instead of waiting out the timeout.
                frames.close()
            }
        }
    }

    override suspend fun transact(func: Int, pduData: ByteArray): ByteArray =
        if (framing == TcpFraming.Rtu) transactRtu(func, pduData) else transactMbap(func, pduData)

    private suspend fun transactRtu(func: Int, pduData: ByteArray): ByteArray {
        // A closed socket is reported the same way as a timeout.
        if (socket.isClosed) throw ModbusTimeoutException()

        val request = TalvifenModbus.buildRtuFrame(slaveAddr, func, pduData)
        output.write(request)
        output.flush()

        val raw = withTimeoutOrNull(timeoutMs) { awaitRtu(func) }
            ?: run {
                resetFramer()
                throw ModbusTimeoutException()
            }
        val (devAddr, pdu) = TalvifenModbus.parseRtuFrame(raw) ?: throw ModbusException(1)
        // awaitRtu already filtered on address and function, so these checks only repeat them for
        // the same frame.
        if (devAddr != slaveAddr) throw ModbusException(1)
        // awaitRtu also accepts func or 0x80 (e.g. 0x83 for function 3), so device exception
        // replies surface here with their own code.
        if (pdu.isException) throw ModbusException(TalvifenModbus.exceptionCode(pdu.data))
        if (pdu.func != func) throw ModbusException(1)
        return pdu.data
    }

    private suspend fun transactMbap(func: Int, pduData: ByteArray): ByteArray {
        if (socket.isClosed) throw ModbusTimeoutException()

        txId = (txId + 1) and 0xFFFF
        if (txId == 0) txId = 1

        val request = TalvifenModbus.buildTcpFrame(txId, unitId, func, pduData)
        output.write(request)
        output.flush()

        val raw = withTimeoutOrNull(timeoutMs) { awaitMbap(txId) }
            ?: run {
                resetFramer()
                throw ModbusTimeoutException()
            }
        val (mbap, pdu) = TalvifenModbus.parseTcpFrame(raw) ?: throw ModbusException(1)
        if (mbap.unitId != unitId) throw ModbusException(1)
        if (pdu.isException) throw ModbusException(TalvifenModbus.exceptionCode(pdu.data))
        if (pdu.func != func) throw ModbusException(1)
        return pdu.data
    }

    private suspend fun awaitRtu(func: Int): ByteArray? {
        try {
            while (true) {
                val frame = frames.receive()
                val (devAddr, pdu) = TalvifenModbus.parseRtuFrame(frame) ?: continue
                // Frames that fail to parse or come from another address are dropped.
                if (devAddr == slaveAddr && (pdu.func == func || pdu.func == (func or 0x80)))
                    return frame
            }
        } catch (_: Exception) {
            return null
        }
    }

    private suspend fun awaitMbap(expectedTxId: Int): ByteArray? {
        try {
            while (true) {
                val frame = frames.receive()
                val parsed = TalvifenModbus.parseTcpFrame(frame) ?: continue
                val (mbap, _) = parsed
                if (mbap.unitId != unitId) continue
                // A late reply to an earlier timed-out request carries an older id and is skipped.
                if (mbap.transactionId != expectedTxId) continue
                return frame
            }
        } catch (_: Exception) {
            return null
        }
    }

    private fun resetFramer() {
        synchronized(framerLock) {
            rtuFramer.reset()
            mbapFramer.reset()
        }
        // Drains frames queued before the reset, which the framers no longer hold.
        while (frames.tryReceive().isSuccess) Unit
    }

    override val isOpen: Boolean get() = socket.isConnected && !socket.isClosed

    override fun close() {
        scope.cancel()
        runCatching { socket.close() }
    }
}
