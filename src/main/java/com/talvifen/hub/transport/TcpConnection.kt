/*
 * Wraps an already connected socket as a Modbus link that speaks either RTU frames or MBAP (Modbus
 * TCP) frames over TCP. A background coroutine reads socket bytes, feeds them under a lock to the
 * framer for the chosen framing, and pushes each complete frame into an unbounded channel. A
 * transaction writes a request, then waits up to timeoutMs on that channel for a matching reply,
 * discarding unrelated frames. On timeout, or on an unparsable RTU reply, the framers are reset
 * and queued frames are drained. When the read loop ends, the channel is closed and closed emits
 * once.
 */
package com.talvifen.hub.transport

import android.util.Log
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class TcpConnection(
    private val socket: Socket,
    val framing: TcpFraming = TcpFraming.Rtu,
    private val slaveAddr: Int = 1,
    private val timeoutMs: Long = 500
) : ModbusLink {

    private companion object {
        const val TAG = "ModbusTcpConn"
    }

    /**
     * Last MBAP transaction id sent; advanced only in transactMbap.
     */
    private var txId = 0

    private val rtuFramer = RtuFramer(RtuFramer.Mode.Response)
    private val mbapFramer = TcpFramer()
    /**
     * Guards both framers, which are touched by the read loop and by resetFramer from caller
     * coroutines.
     */
    private val framerLock = Any()

    /**
     * Unlimited capacity means trySend in the read loop never fails for lack of room. The channel
     * is closed when the loop ends, so a waiting receive throws and the await helpers return null.
     */
    val frames = Channel<ByteArray>(Channel.UNLIMITED)

    /**
     * With replay = 1, a collector that subscribes after the connection has ended still receives
     * the signal, and tryEmit does not drop it.
     */
    private val _closed = MutableSharedFlow<Unit>(replay = 1)
    override val closed: SharedFlow<Unit> = _closed.asSharedFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val output = BufferedOutputStream(socket.getOutputStream())

    init {
        scope.launch {
            val input = BufferedInputStream(socket.getInputStream())
            val buf = ByteArray(1024)
            try {
                while (true) {
                    // Blocks until bytes arrive; a negative count means the peer closed the
                    // stream.
                    val n = input.read(buf)
                    if (n < 0) break
                    // Copied because buf is overwritten by the next read.
                    val chunk = buf.copyOfRange(0, n)
                    val complete = synchronized(framerLock) {
                        if (framing == TcpFraming.Rtu) rtuFramer.feed(chunk)
                        else mbapFramer.feed(chunk)
                    }
                    for (f in complete) frames.trySend(f)
                }
                Log.i(TAG, "read loop EOF (peer closed)")
            } catch (e: Exception) {
                Log.i(TAG, "read loop exception", e)
            } finally {
                Log.i(TAG, "read loop ended, closing frames + emitting closed")
                frames.close()
                _closed.tryEmit(Unit)
            }
        }
    }

    val remoteHost: String get() = socket.inetAddress?.hostAddress ?: ""
    val remotePort: Int get() = socket.port

    override suspend fun transact(func: Int, pduData: ByteArray): ByteArray {
        return if (framing == TcpFraming.Rtu) {
            transactRtu(func, pduData)
        } else {
            transactMbap(func, pduData)
        }
    }

    private suspend fun transactRtu(func: Int, pduData: ByteArray): ByteArray {
        // A closed socket is reported as a timeout, the same as an unanswered request.
        if (socket.isClosed) throw ModbusTimeoutException()

        val frame = TalvifenModbus.buildRtuFrame(slaveAddr, func, pduData)
        send(frame)

        // A null result means the wait timed out or the frames channel was closed.
        val response = withTimeoutOrNull(timeoutMs) {
            awaitRtu(func)
        }

        if (response == null) {
            // Drops partial bytes and queued frames so a late reply cannot be taken as the answer
            // to the next request.
            resetFramer()
            throw ModbusTimeoutException()
        }

        val (resAddr, resPdu) = TalvifenModbus.parseRtuFrame(response)
            ?: run {
                resetFramer()
                throw ModbusException(1)
            }

        if (resAddr != slaveAddr) throw ModbusException(1)

        // Exception replies are checked before the function code, so they yield the device's code
        // rather than the generic code 1.
        if (resPdu.isException) throw ModbusException(TalvifenModbus.exceptionCode(resPdu.data))
        if (resPdu.func != func) throw ModbusException(1)

        return resPdu.data
    }

    private suspend fun transactMbap(func: Int, pduData: ByteArray): ByteArray {
        if (socket.isClosed) throw ModbusTimeoutException()

        // Ids run from 1 to 65535. For example, 0xFFFF + 1 masks to 0, which is then replaced by
        // 1.
        txId = (txId + 1) and 0xFFFF
        if (txId == 0) txId = 1

        // The unit id is fixed at 1, which matches the checks in awaitMbap and below.
        val frame = TalvifenModbus.buildTcpFrame(txId, 1, func, pduData)
        send(frame)

        val response = withTimeoutOrNull(timeoutMs) {
            awaitMbap(txId)
        }

        if (response == null) {
            resetFramer()
            throw ModbusTimeoutException()
        }

        val (mbap, resPdu) = TalvifenModbus.parseTcpFrame(response)
            ?: throw ModbusException(1)

        if (mbap.unitId != 1) throw ModbusException(1)

        if (resPdu.isException) throw ModbusException(TalvifenModbus.exceptionCode(resPdu.data))
        if (resPdu.func != func) throw ModbusException(1)

        return resPdu.data
    }

    /**
     * Skips unparsable frames, frames for other addresses and frames for other functions. For func
     * 3, a reply with function 3 or 0x83 (exception bit set) is accepted.
     */
    private suspend fun awaitRtu(func: Int): ByteArray? {
        while (true) {
            val msg = try {
                frames.receive()
            } catch (_: Exception) {
                return null
            }
            val (addr, pdu) = TalvifenModbus.parseRtuFrame(msg) ?: continue
            if (addr != slaveAddr) continue
            if (pdu.func == func || pdu.func == (func or 0x80)) {
                return msg
            }
        }
    }

    /**
     * Matches on transaction id alone, so replies carrying older ids are discarded.
     */
    private suspend fun awaitMbap(expectedTxId: Int): ByteArray? {
        while (true) {
            val msg = try {
                frames.receive()
            } catch (_: Exception) {
                return null
            }
            val (mbap, _) = TalvifenModbus.parseTcpFrame(msg) ?: continue
            if (mbap.unitId != 1) continue
            if (mbap.transactionId == expectedTxId) return msg
        }
    }

    private fun resetFramer() {
        synchronized(framerLock) {
            rtuFramer.reset()
            mbapFramer.reset()
        }
        // Empties the channel without suspending.
        while (frames.tryReceive().isSuccess) { /* drain */ }
    }

    /**
     * Write errors close the connection instead of throwing. The pending transaction then ends in
     * a timeout once the read loop stops.
     */
    fun send(frame: ByteArray) {
        try {
            output.write(frame)
            output.flush()
        } catch (e: Exception) {
            Log.e(TAG, "send() failed, closing", e)
            close()
        }
    }

    /**
     * Socket.isConnected stays true after close, so both checks are needed.
     */
    override val isOpen: Boolean
        get() = socket.isConnected && !socket.isClosed

    override fun close() {
        Log.i(TAG, "close() called", Throwable("TcpConnection.close trace"))
        // Closing the socket unblocks the pending read, which lets the loop's finally run.
        // Cancelling the scope alone would not interrupt a blocking read.
        runCatching { socket.close() }
        scope.cancel()
    }
}
