/*
 * Holds the Modbus address map for one device family and the stateless helpers that encode and
 * decode its traffic. A request payload from a req* builder (address, count and values, all
 * big-endian) is wrapped with buildRtuFrame, which appends a CRC-16, or with buildTcpFrame, which
 * adds an MBAP header. Incoming bytes go through parseRtuFrame or parseTcpFrame into a Pdu. Its
 * isException flag decides whether the data goes to exceptionCode or to respReadRegisters and
 * respReadCoils. The only shared state is the CRC lookup table, built lazily on first use.
 */
package com.talvifen.hub.core.modbus

object TalvifenModbus {

    // === Address map ===
    const val MAX_COIL_ADDR = 275
    const val MAX_REGISTER_ADDR = 4128

    /**
     * Coils 0..7 are per-channel power and 8..15 per-channel data (8 = COIL_POWER_BASE +
     * MAX_CHANNELS), so a 16-coil read from 0 covers both.
     */
    const val COIL_POWER_BASE = 0x0000
    const val COIL_POWER_DATA_COUNT = 0x0010
    const val COIL_DATA_BASE = 0x0008
    const val COIL_DEFAULT_POWER_BASE = 0x0103
    const val COIL_DEFAULT_DATA_BASE = 0x010B
    const val COIL_INTERLOCK = 0x0100
    const val COIL_KEY_LOCK = 0x0101
    const val COIL_POWER_SAVE = 0x0102

    /**
     * Only plain values here; their meaning is set by whichever request writes them.
     */
    const val CMD_ATTACH = 3
    const val CMD_DETACH = 4

    const val REG_PROTOCOL_VERSION = 1
    const val REG_DEVICE_TYPE = 0
    const val DEVICE_TYPE_MAGIC = 0x5753   // 22355 decimal
    const val REG_SERIAL_NUMBER = 3
    const val SERIAL_NUMBER_REGS = 8
    const val REG_FIRMWARE_VERSION = 11
    const val VERSION_REGS = 8
    const val REG_HARDWARE_VERSION = 19
    const val REG_VOLTAGE_RANGE = 27
    const val REG_CURRENT_RANGE = 28

    const val REG_SAMPLE_RATE = 0x0100
    const val REG_NAME = 0x0110
    const val NAME_REGS = 24
    const val REG_ADDRESS = 0x0128
    const val ADDRESS_REGS = 24
    const val REG_WIFI_SSID = 0x0140
    const val WIFI_SSID_REGS = 16
    const val REG_WIFI_PASSWORD = 0x0150
    const val WIFI_PASSWORD_REGS = 32
    const val REG_TCP_PORT = 0x0202
    const val REG_TCP_HOST = 0x0203
    const val TCP_HOST_REGS = 8

    const val REG_COMMAND_CODE = 0x0200
    const val REG_COMMAND_STATUS = 0x0201
    const val CMD_LOCATE = 0x0001
    const val CMD_FACTORY_RESET = 0x0002
    const val CMD_STATUS_PENDING = 0
    const val CMD_STATUS_OK = 1
    const val CMD_STATUS_FAIL = 2

    const val REG_FW_OFFSET = 0x0300
    const val REG_FW_DATA = 0x0302
    const val FW_DATA_REGS = 120                  // 240 bytes per block
    const val FW_CHUNK_BYTES = FW_DATA_REGS * 2
    const val REG_FW_COMMAND = 0x0380
    const val FW_CMD_BEGIN = 0x0001
    const val FW_CMD_COMMIT = 0x0002
    const val FW_CMD_ABORT = 0x0003
    const val REG_FW_IMAGE_SIZE = 0x0381
    const val REG_FW_IMAGE_CRC = 0x0383
    const val REG_FW_VERSION = 0x0385
    const val FW_VERSION_REGS = 8
    const val REG_FW_STATE = 0x0390               // FW_STATE_* enum codes
    const val REG_FW_PROGRESS = 0x0391
    const val REG_FW_ERROR = 0x0392
    const val FW_STATE_IDLE = 0
    const val FW_STATE_RECEIVING = 1
    const val FW_STATE_VERIFYING = 2
    const val FW_STATE_READY = 3
    const val FW_STATE_ERROR = 4

    /**
     * Each of the 8 channels takes 3 consecutive registers, so the block spans 0x1000..0x1017 and
     * ends right before the status mirror at 0x1018.
     */
    const val REG_MEASUREMENT = 0x1000
    const val MAX_CHANNELS = 8
    const val REG_CHANNEL_COUNT = 2
    const val MEAS_REGS_PER_CHANNEL = 3           // voltage, current, tick

    // status mirror
    const val REG_STATUS_MIRROR_BASE = 0x1018
    const val REG_STATUS_MIRROR_POWER_BITS = 0x1018
    const val REG_STATUS_MIRROR_DATA_BITS = 0x1019
    const val REG_STATUS_MIRROR_CFG_BITS = 0x101A
    const val REG_STATUS_MIRROR_EVENT_COUNTER = 0x101B
    const val REG_STATUS_MIRROR_EVENT_CODE = 0x101D
    const val REG_STATUS_MIRROR_ERROR_FLAGS = 0x101C
    const val STATUS_MIRROR_COUNT = 6

    // cfg bits
    const val CFG_BIT_INTERLOCK = 1 shl 0
    const val CFG_BIT_KEY_LOCK = 1 shl 1
    const val CFG_BIT_POWER_SAVE = 1 shl 2

    // event_code register (status mirror +5)
    const val EVENT_NONE = 0
    const val EVENT_KEY = 1
    const val EVENT_INTERLOCK = 2
    const val EVENT_FLASH_FAIL = 3
    const val EVENT_FACTORY_RESET = 4

    // error_flags (mirror +4)
    const val ERR_FLASH_FAIL = 1 shl 0
    const val ERR_INTERLOCK = 1 shl 1
    const val ERR_KEY = 1 shl 2

    // function codes
    const val FUNC_READ_COILS = 0x01
    const val FUNC_READ_HOLDING = 0x03
    const val FUNC_READ_INPUT = 0x04
    const val FUNC_WRITE_SINGLE_COIL = 0x05
    const val FUNC_WRITE_SINGLE_REGISTER = 0x06
    const val FUNC_WRITE_MULTIPLE_COILS = 0x0F
    const val FUNC_WRITE_MULTIPLE_REGISTERS = 0x10

    const val EX_ILLEGAL_FUNCTION = 0x01
    const val EX_ILLEGAL_DATA_ADDRESS = 0x02
    const val EX_ILLEGAL_DATA_VALUE = 0x03
    const val EX_SLAVE_DEVICE_BUSY = 0x06

    /** Exception response: function|0x80. */
    const val EXCEPTION_MASK = 0x80

    /**
     * 29 covers registers 0..28, from REG_DEVICE_TYPE up to REG_CURRENT_RANGE; the hardware
     * version ends at 19 + 8 = 27.
     */
    const val IDENTITY_REG_COUNT = 29
    /**
     * 30 equals 8 channels × 3 measurement registers plus the 6 status mirror registers, the span
     * from 0x1000 to 0x101D.
     */
    const val POLL_REGISTER_COUNT = 30

    // Hub TCP framer bounds.
    const val MBAP_HEADER_BYTES = 7
    const val MAX_TCP_FRAME_BYTES = 260

    // ========================================================================
    // CRC-16/MODBUS (poly 0xA001 reflected), init 0xFFFF
    // ========================================================================

    private val crcTable: IntArray by lazy {
        // Each entry is the CRC remainder of one byte value after eight reflected shift-and-xor
        // steps, so crc16Update can handle a whole byte with one lookup.
        IntArray(256) { i ->
            var t = i
            repeat(8) {
                val lsb = t and 1
                t = t ushr 1
                if (lsb != 0) t = t xor 0xA001
            }
            t
        }
    }

    /**
     * len lets callers checksum only a prefix, such as a frame without its trailing CRC bytes; it
     * must not exceed data.size.
     */
    fun crc16(data: ByteArray, len: Int = data.size): Int {
        var crc = 0xFFFF
        for (i in 0 until len) {
            // The mask stops negative bytes from sign-extending into the upper bits of the index.
            crc = crc16Update(crc, data[i].toInt() and 0xFF)
        }
        return crc and 0xFFFF  // valeur sur Int non signé
    }

    private fun crc16Update(crc: Int, b: Int): Int {
        // The low CRC byte xor the input byte picks the table entry, and the remaining high byte
        // is shifted down to merge with it.
        val idx = (crc xor b) and 0xFF
        return crcTable[idx] xor (crc ushr 8)
    }
    // ========================================================================
    // Pack helpers
    // ========================================================================

    fun u16be(data: ByteArray, at: Int): Int =
        ((data[at].toInt() and 0xFF) shl 8) or (data[at + 1].toInt() and 0xFF)

    /**
     * Only the low 16 bits of v are kept; for example 0x1FF00 packs to 0xFF, 0x00.
     */
    fun packU16be(v: Int): ByteArray = byteArrayOf(
        ((v ushr 8) and 0xFF).toByte(),
        (v and 0xFF).toByte(),
    )

    // Splits a 32-bit value into 16-bit words, low word first
    fun u32Words(v: Long): IntArray = intArrayOf(
        (v and 0xFFFF).toInt(),
        ((v ushr 16) and 0xFFFF).toInt(),
    )

    /** ASCII big-endian word packing, space padded. */
    fun packAscii(s: String, maxChars: Int): IntArray {
        // Two characters go in each register, high byte first; with an odd maxChars the low byte
        // of the last register stays 0, so "AB" with maxChars 3 gives [0x4142, 0x2000].
        val regs = IntArray((maxChars + 1) / 2)
        // Bytes past maxChars are dropped, and a multi-byte UTF-8 character uses several of the
        // maxChars slots.
        val bytes = s.toByteArray(Charsets.UTF_8)  // UTF-8 safe pour ASCII
        for (i in 0 until maxChars) {
            val ch = if (i < bytes.size) (bytes[i].toInt() and 0xFF) else ' '.code
            if (i % 2 == 0) regs[i / 2] = regs[i / 2] or (ch shl 8)
            else regs[i / 2] = regs[i / 2] or ch
        }
        return regs
    }

    fun unpackAscii(regs: IntArray, maxChars: Int): String {
        val bytes = ByteArray(maxChars)
        for (i in 0 until maxChars) {
            // Registers missing from a short array read as 0, so those bytes become NUL and are
            // stripped below.
            val w = if (i / 2 < regs.size) regs[i / 2] else 0
            val ch = if (i % 2 == 0) (w ushr 8) and 0xFF else w and 0xFF
            bytes[i] = ch.toByte()
        }
        // rstrip ' ' and NUL
        var end = bytes.size
        // Only trailing spaces and NULs are removed; embedded ones stay, so [0x4142, 0x2000] with
        // maxChars 4 decodes to "AB".
        while (end > 0 && (bytes[end - 1].toInt() == ' '.code || bytes[end - 1].toInt() == 0)) end--
        return String(bytes, 0, end, Charsets.UTF_8)  // UTF-8 : bijection ASCII ↔ bytes
    }

    // ========================================================================
    // Request builders
    // ========================================================================

    // request payloads (after addr+func, before CRC)
    fun reqReadCoils(start: Int, count: Int) = packU16be(start) + packU16be(count)
    fun reqReadHolding(start: Int, count: Int) = packU16be(start) + packU16be(count)
    /**
     * 0xFF00 and 0x0000 are the two coil values Modbus defines for single-coil writes.
     */
    fun reqWriteSingleCoil(addr: Int, on: Boolean) =
        packU16be(addr) + packU16be(if (on) 0xFF00 else 0x0000)
    fun reqWriteSingleRegister(addr: Int, value: Int) =
        packU16be(addr) + packU16be(value)

    /**
     * Layout: start, count, byte count, then coil bits packed LSB-first; 10 coils give byteCount 2
     * and 7 bytes, with coil 9 at bit 1 of data[6]; unused high bits of the last byte stay 0.
     */
    fun reqWriteMultipleCoils(start: Int, coils: BooleanArray): ByteArray {
        val n = coils.size
        val byteCount = (n + 7) / 8
        val data = ByteArray(5 + byteCount)
        // The byte count field holds one byte, so it stays exact only while byteCount is at most
        // 255.
        val hdr = packU16be(start) + packU16be(n) + byteArrayOf(byteCount.toByte())
        System.arraycopy(hdr, 0, data, 0, 5)
        for (i in 0 until n) if (coils[i]) data[5 + i / 8] = (data[5 + i / 8].toInt() or (1 shl (i % 8))).toByte()
        return data
    }

    fun reqWriteMultipleRegisters(start: Int, values: IntArray): ByteArray {
        val n = values.size
        val data = ByteArray(5 + n * 2)
        // As with coils, the byte count n * 2 is cut to one byte, so this stays exact up to 127
        // registers.
        val hdr = packU16be(start) + packU16be(n) + byteArrayOf((n * 2).toByte())
        System.arraycopy(hdr, 0, data, 0, 5)
        for (i in 0 until n) System.arraycopy(packU16be(values[i]), 0, data, 5 + i * 2, 2)
        return data
    }

    // ========================================================================
    // Response parsers (byte_count-based)
    // ========================================================================

    fun respReadRegisters(data: ByteArray): IntArray? {
        if (data.isEmpty()) return null
        val bc = data[0].toInt() and 0xFF
        if (data.size != 1 + bc || bc % 2 != 0) return null
        return IntArray(bc / 2) { u16be(data, 1 + it * 2) }
    }

    fun respReadCoils(data: ByteArray, count: Int): BooleanArray? {
        if (data.isEmpty()) return null
        val bc = data[0].toInt() and 0xFF
        // The byte count must equal ceil(count / 8); 10 coils need exactly 2 bytes, and padding
        // bits in the last byte are ignored.
        if (data.size != 1 + bc || bc != (count + 7) / 8) return null
        return BooleanArray(count) { i -> (data[1 + i / 8].toInt() ushr (i % 8)) and 1 != 0 }
    }

    /** Exception code of an exception response (EX_ILLEGAL_FUNCTION if the data is empty). */
    fun exceptionCode(data: ByteArray): Int =
        if (data.isNotEmpty()) data[0].toInt() and 0xFF else EX_ILLEGAL_FUNCTION

    // ========================================================================
    // RTU frame build / parse
    // ========================================================================

    /** Build an RTU ADU: addr, func, data..., CRC-LO, CRC-HI. */
    fun buildRtuFrame(addr: Int, func: Int, data: ByteArray): ByteArray {
        val out = ByteArray(2 + data.size + 2)
        out[0] = addr.toByte()
        out[1] = func.toByte()
        System.arraycopy(data, 0, out, 2, data.size)
        // The CRC covers address, function and data, and is stored low byte first: 0x1234 is
        // written as 0x34 then 0x12.
        val crc = crc16(out, 2 + data.size)
        out[out.size - 2] = (crc and 0xFF).toByte()
        out[out.size - 1] = ((crc ushr 8) and 0xFF).toByte()
        return out
    }

    /** CRC-checking parser: returns (addr, pdu), or null on a short frame or CRC mismatch. */
    fun parseRtuFrame(frame: ByteArray): Pair<Int, Pdu>? {
        // Four bytes is the smallest frame that still has an address, function and two CRC bytes;
        // the data may be empty.
        if (frame.size < 4) return null
        val crcCalc = crc16(frame, frame.size - 2)
        val crcRx = (frame[frame.size - 2].toInt() and 0xFF) or ((frame[frame.size - 1].toInt() and 0xFF) shl 8)
        val pdu = Pdu(
            func = frame[1].toInt() and 0xFF,
            data = frame.copyOfRange(2, frame.size - 2),
            isException = isExceptionFunc(frame[1].toInt() and 0xFF),
            valid = crcCalc == crcRx,
        )
        // Frames that fail the CRC return null, so any Pdu that comes back has valid set to true.
        return if (pdu.valid) Pair(frame[0].toInt() and 0xFF, pdu) else null
    }

    // ========================================================================
    // MBAP / Modbus TCP framing
    // ========================================================================

    /** MBAP header: tid(2 BE), pid(2=0), length(2 BE = 1 unit + func + data), unit. */
    fun buildTcpFrame(transactionId: Int, unitId: Int, func: Int, data: ByteArray): ByteArray {
        // The length counts unit id and function plus the data, so 4 data bytes give length 6 and
        // a 12-byte frame.
        val length = 2 + data.size
        val out = ByteArray(6 + length)
        out[0] = ((transactionId ushr 8) and 0xFF).toByte(); out[1] = (transactionId and 0xFF).toByte()
        // Protocol id is always written as 0.
        out[2] = 0; out[3] = 0
        out[4] = ((length ushr 8) and 0xFF).toByte(); out[5] = (length and 0xFF).toByte()
        out[6] = unitId.toByte(); out[7] = func.toByte()
        System.arraycopy(data, 0, out, 8, data.size)
        return out
    }

    /** MBAP parser: length must be 2..MAX_TCP_FRAME_BYTES and match the frame size exactly. */
    fun parseTcpFrame(frame: ByteArray): Pair<Mbap, Pdu>? {
        // Eight bytes is the smallest frame that still has a function code after the 7-byte
        // header.
        if (frame.size < MBAP_HEADER_BYTES + 1) return null
        val mbap = Mbap(
            transactionId = u16be(frame, 0),
            protocolId = u16be(frame, 2),
            length = u16be(frame, 4),
            unitId = frame[6].toInt() and 0xFF,
        )
        // Frames that are truncated, padded or carry more than one message fail the exact size
        // check; the protocol id is read but not compared.
        if (mbap.length < 2 || mbap.length > MAX_TCP_FRAME_BYTES ||
            frame.size != 6 + mbap.length) return null
        val pdu = Pdu(func = frame[7].toInt() and 0xFF, data = frame.copyOfRange(8, frame.size), isException = isExceptionFunc(frame[7].toInt() and 0xFF), valid = true,)
        return Pair(mbap, pdu)
    }

    fun coilData(ch: Int) = COIL_DATA_BASE + ch
    fun coilDefaultData(ch: Int) = COIL_DEFAULT_DATA_BASE + ch
    fun coilDefaultPower(ch: Int) = COIL_DEFAULT_POWER_BASE + ch
    fun coilPower(ch: Int) = COIL_POWER_BASE + ch
    /**
     * The function byte has the high bit set on exceptions, so 0x83 returns true and 0x03 returns
     * false.
     */
    fun isExceptionFunc(func: Int) = func and EXCEPTION_MASK != 0
    /**
     * For example channel 2 maps to 0x1006 for voltage, 0x1007 for current and 0x1008 for tick; ch
     * is not range-checked.
     */
    fun measRegV(ch: Int) = REG_MEASUREMENT + ch * MEAS_REGS_PER_CHANNEL + 0
    fun measRegI(ch: Int) = REG_MEASUREMENT + ch * MEAS_REGS_PER_CHANNEL + 1
    fun measRegTick(ch: Int) = REG_MEASUREMENT + ch * MEAS_REGS_PER_CHANNEL + 2

    /**
     * unitId defaults to 1 and every field is mutable.
     */
    data class Mbap(var transactionId: Int = 0, var protocolId: Int = 0, var length: Int = 0, var unitId: Int = 1)
    /**
     * Because data is an array, the generated equals and hashCode compare it by reference, not by
     * contents.
     */
    data class Pdu(var func: Int = 0, var data: ByteArray = ByteArray(0), var isException: Boolean = false, var valid: Boolean = false)
}
