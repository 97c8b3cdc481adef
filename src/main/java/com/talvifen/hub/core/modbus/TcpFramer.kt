/*
 * Cuts a Modbus TCP byte stream into whole frames using the length field at bytes 4..5, which
 * counts the bytes after the 6-byte header. An implausible length drops one byte to resynchronise,
 * and an incomplete frame stays buffered for the next feed.
 */
package com.talvifen.hub.core.modbus

class TcpFramer {
    private val buffer = mutableListOf<Byte>()

    fun feed(data: ByteArray): List<ByteArray> {
        buffer.addAll(data.toList())
        val frames = mutableListOf<ByteArray>()
        while (buffer.size >= 7) {
            val snapshot = buffer.toByteArray()
            val length =
                TalvifenModbus.u16be(snapshot, 4)
            if (length < 2 || length > 260) {
                buffer.removeAt(0)
                continue
            }
            // The length counts the bytes after the header, so a length of 6 gives a 12-byte
            // frame.
            val total = 6 + length
            if (buffer.size < total) {
                break
            }
            frames.add(buffer.take(total).toByteArray())
            repeat(total) { buffer.removeAt(0) }
        }
        if (buffer.size > 260) {
            buffer.clear()
        }
        return frames
    }

    fun reset() {
        buffer.clear()
    }

    fun hasPending(): Boolean = buffer.isNotEmpty()
}
