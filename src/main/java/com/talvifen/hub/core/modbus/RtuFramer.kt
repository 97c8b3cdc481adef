/*
 * Cuts a stream of Modbus RTU bytes into whole frames whose trailing CRC checks out. feed keeps
 * leftover bytes across calls and asks expectedLength for the size of the frame at the head. It
 * then waits, emits the frame, or drops one byte. A bad CRC or an oversize length sets misaligned,
 * which makes it slide past short remainders instead of waiting; reset clears both.
 */
package com.talvifen.hub.core.modbus

class RtuFramer(private val mode: Mode = Mode.Request) {
    enum class Mode {
        Request,
        Response
    }

    private val buffer = mutableListOf<Byte>()
    /**
     * Set after a byte is dropped; while set, an incomplete head is discarded one byte at a time
     * rather than waited for.
     */
    private var misaligned = false

    fun feed(data: ByteArray): List<ByteArray> {
        buffer.addAll(data.toList())
        val frames = mutableListOf<ByteArray>()
        while (buffer.size >= 2) {
            val needed = expectedLength() ?: break
            when {
                needed > MAX_FRAME -> {
                    buffer.removeAt(0)
                    misaligned = true
                }

                buffer.size < needed -> {
                    if (misaligned) {
                        buffer.removeAt(0)
                    } else {
                        break
                    }
                }

                else -> {
                    val frame = buffer.take(needed).toByteArray()
                    // The CRC covers all but the last two bytes, which carry it low byte first:
                    // trailer bytes 0x0A, 0xC5 must equal 0xC50A.
                    val crc = TalvifenModbus.crc16(frame, needed - 2)
                    val lo = frame[needed - 2].toInt() and 0xFF
                    val hi = frame[needed - 1].toInt() and 0xFF
                    if (crc == lo or (hi shl 8)) {
                        frames.add(frame)
                        repeat(needed) { buffer.removeAt(0) }
                        misaligned = false
                    } else {
                        buffer.removeAt(0)
                        misaligned = true
                    }
                }
            }
        }
        if (buffer.isEmpty()) {
            misaligned = false
        }
        // Bounds memory by discarding everything left once the buffer exceeds MAX_BUFFER bytes.
        if (buffer.size > MAX_BUFFER) {
            buffer.clear()
        }
        return frames
    }

    fun reset() {
        buffer.clear()
        misaligned = false
    }

    fun hasPending(): Boolean = buffer.isNotEmpty()

    /**
     * The byte length the frame at the head of the buffer should have, or null if there aren't yet enough
     * bytes to know. FC15/FC16 requests carry an explicit byte count; their responses are a fixed 8 bytes.
     * Other function codes with bit 7 set are 5-byte exception responses.
     */
    private fun expectedLength(): Int? {
        if (buffer.size < 2) return null
        val func = buffer[1].toInt() and 0xFF
        return when (func) {
            1, 3, 4 -> {
                if (mode == Mode.Response) {
                    if (buffer.size < 3) return null
                    // Read response is address, function, byte count, data and two CRC bytes, so a
                    // count of 6 gives 11 bytes.
                    5 + (buffer[2].toInt() and 0xFF)
                } else {
                    8
                }
            }

            15, 16 -> {
                if (mode == Mode.Response) {
                    8
                } else {
                    if (buffer.size < 7) return null
                    // The byte count sits at offset 6, after address, function, start and
                    // quantity; a count of 2 gives 11 bytes.
                    9 + (buffer[6].toInt() and 0xFF)
                }
            }

            5, 6 -> 8

            else -> if (func and 0x80 != 0) 5 else 8
        }
    }

    companion object {
        private const val MAX_FRAME = 256
        private const val MAX_BUFFER = 260
    }
}
