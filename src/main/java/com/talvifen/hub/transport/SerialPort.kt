package com.talvifen.hub.transport

import java.io.IOException

/** Byte-stream port for Modbus RTU framing; implemented by [SerialTransportPort]. */
interface SerialPort {
    /**
     * IOException is not caught by RtuLink, so it reaches the caller of transact unchanged.
     */
    @Throws(IOException::class)
    fun write(bytes: ByteArray)

    /** Waits for the next complete RTU frame (reader emits frames asynchronously). */
    suspend fun awaitFrame(): ByteArray
    fun isOpen(): Boolean
    /** Drop any already-assembled frames and reset framer state (stale responses after a timeout). */
    fun reset()
}
