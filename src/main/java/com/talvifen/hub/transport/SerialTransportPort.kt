package com.talvifen.hub.transport

import com.talvifen.hub.core.modbus.RtuFramer
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * [SerialPort] adapter over [SerialTransport]: feeds the raw byte stream through [RtuFramer] and
 * hands complete response frames to [RtuLink].
 */
class SerialTransportPort(private val transport: SerialTransport) : SerialPort {
    private val framer = RtuFramer(RtuFramer.Mode.Response)
    /**
     * With unlimited capacity, trySend does not fail while the channel is open. Unclaimed frames
     * stay queued until reset.
     */
    private val frames = Channel<ByteArray>(Channel.UNLIMITED)
    private val scope = CoroutineScope(SupervisorJob())

    init {
        // Collection starts at construction. Bytes emitted before the collector subscribes are
        // lost, because onData keeps no replay.
        scope.launch {
            transport.onData.collect { chunk ->
                synchronized(framer) { framer.feed(chunk).forEach { frames.trySend(it) } }
            }
        }
    }

    @Throws(IOException::class)
    override fun write(bytes: ByteArray) = transport.write(bytes)

    override suspend fun awaitFrame(): ByteArray = frames.receive()

    override fun isOpen(): Boolean = transport.isOpen()

    override fun reset() {
        // Drop any frames that arrived for a prior (timed-out) request, then clear framer state.
        synchronized(framer) {
            while (frames.tryReceive().isSuccess) { /* drain */ }
            framer.reset()
        }
    }

    /** Releases the reader scope. */
    fun close() { scope.cancel() }
}
