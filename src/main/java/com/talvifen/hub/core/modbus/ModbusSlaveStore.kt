package com.talvifen.hub.core.modbus

/**
 * Register and coil image served to a Modbus master. Input and holding registers share one address
 * space; registers 4120..4125 are read-only status mirrors computed on read. Register writes can be
 * vetoed through [onRegisterWritten]; coil writes are reported through [onCoilWritten].
 */
class ModbusSlaveStore {

    /** Live channel count, clamped to 1..8 and mirrored into register 2. */
    private var channelCount: Int = 0

    /**
     * Values outside 1..8 are clamped, not rejected: 0 becomes 1 and 12 becomes 8. The count also
     * sets how far the measurement block reaches for the read tap.
     */
    fun setChannelCount(n: Int) {
        channelCount = n.coerceIn(1, 8)
        regs[2] = channelCount
    }

    fun channelCount(): Int = channelCount

    /** Veto hook for register writes: a non-zero return is sent back as the exception code. */
    var onRegisterWritten: ((addr: Int, value: Int) -> Int)? = null

    /** Notified after each coil write (FC05 / FC15). */
    var onCoilWritten: ((addr: Int, value: Boolean) -> Unit)? = null

    /** Stores a command status in register 513 so a Modbus master can read it back. */
    fun setCommandStatus(status: Int) { regs[513] = status }

    /**
     * A tap on Modbus measurement reads: fires when an FC03/FC04 read overlaps the measurement block
     * (registers from 4096, three per channel).
     */
    var onMeasurementRead: (() -> Unit)? = null

    /**
     * Indices 0..4127. With 8 channels the measurement block runs 4096..4119, ending right where
     * the mirrors 4120..4125 start.
     */
    private val regs = IntArray(4128) // input and holding registers, one address space
    private val coils = BooleanArray(275)

    init {
        regs[0] = 0x5753 // 'WS'
        regs[1] = 0x0001
        regs[256] = 0x0032
    }

    fun setIdentity(
        serialNumber: String,
        firmwareVersion: String,
        hardwareVersion: String,
        voltageRangeMv: Int,
        currentRangeMa: Int,
    ) {
        // asciiString reads 16 chars from 8 registers, so the three strings sit at 3..10, 11..18
        // and 19..26 and end just before 27.
        writeAscii(3, 16, serialNumber)
        writeAscii(11, 16, firmwareVersion)
        writeAscii(19, 16, hardwareVersion)
        regs[27] = voltageRangeMv
        regs[28] = currentRangeMa
    }

    // --- direct access ---

    fun reg(addr: Int): Int = if (inMirror(addr)) mirrorReg(addr) else regs[addr]
    /**
     * Writes to mirror addresses are silently dropped here, while FC06 rejects them. There is no
     * range check, so an address outside 0..4127 throws ArrayIndexOutOfBoundsException.
     */
    fun setReg(addr: Int, value: Int) { if (!inMirror(addr)) regs[addr] = value }
    fun coil(addr: Int): Boolean = coils[addr]
    fun setCoil(addr: Int, value: Boolean) { coils[addr] = value }

    /** Counts an event, keeps its code and ORs its error bit into the error flags (read back via registers 4123..4125). */
    fun recordEvent(code: Int, errBit: Int) {
        // Wraps at 16 bits: 0xFFFF + 1 gives 0. errorFlags only ever gains bits here.
        eventCounter = (eventCounter + 1) and 0xFFFF
        eventCode = code
        errorFlags = errorFlags or errBit
    }

    fun writeAsciiString(base: Int, maxChars: Int, s: String) = writeAscii(base, maxChars, s)
    fun asciiString(base: Int, maxChars: Int): String {
        // Two chars per register, rounded up: 5 chars read 3 registers.
        val words = IntArray((maxChars + 1) / 2) { regs[base + it] }
        return TalvifenModbus.unpackAscii(words, maxChars)
    }

    data class ServeResult(val data: ByteArray, val isException: Boolean = false, val exceptionCode: Int = 0)

    /**
     * Serve one request of [func] with payload [reqData]. Returns the data bytes to
     * append after the function code for a normal response, or an exception carrying the code.
     */
    fun serve(func: Int, reqData: ByteArray): ServeResult = when (func) {
        /**
         * Only coils are served as bits. Function code 2 falls to exception 1.
         */
        1 -> serveReadBits(reqData, coils.size) { coils[it] } // read coils
        3, 4 -> serveReadRegs(reqData) // read holding / input registers
        5 -> serveWriteSingleCoil(reqData)
        6 -> serveWriteSingleReg(reqData)
        15 -> serveWriteMultipleCoils(reqData)
        16 -> serveWriteMultipleRegs(reqData)
        else -> exception(1)
    }

    private fun serveReadBits(reqData: ByteArray, limit: Int, read: (Int) -> Boolean): ServeResult {
        if (reqData.size != 4) return exception(3)
        val start = TalvifenModbus.u16be(reqData, 0)
        val qty = TalvifenModbus.u16be(reqData, 2)
        // start and qty are at most 65535, so the sum cannot overflow Int. The whole range must
        // lie inside the coil array.
        if (qty == 0 || qty > 2000 || start + qty > limit) return exception(2)
        val bits = BooleanArray(qty) { read(start + it) }
        return ServeResult(packCoils(bits))
    }

    private fun serveReadRegs(reqData: ByteArray): ServeResult {
        if (reqData.size != 4) return exception(3)
        val start = TalvifenModbus.u16be(reqData, 0)
        val qty = TalvifenModbus.u16be(reqData, 2)
        // The cap of 125 keeps the byte count (qty * 2, at most 250) inside the single byte
        // written to out[0].
        if (qty == 0 || qty > 125 || start + qty > 4128) return exception(2)
        // A read overlapping the measurement block is a "Modbus measurement read" — fire the tap once.
        if (rangeOverlapsMeasurement(start, qty)) onMeasurementRead?.invoke()
        val out = ByteArray(1 + qty * 2)
        out[0] = (qty * 2).toByte()
        for (i in 0 until qty) {
            val value = reg(start + i)
            out[1 + i * 2] = ((value shr 8) and 0xFF).toByte()
            out[2 + i * 2] = (value and 0xFF).toByte()
        }
        return ServeResult(out)
    }

    private fun serveWriteSingleCoil(reqData: ByteArray): ServeResult {
        if (reqData.size != 4) return exception(3)
        val addr = TalvifenModbus.u16be(reqData, 0)
        val rawValue = TalvifenModbus.u16be(reqData, 2)
        // The address is checked before the value, so a bad address reports 2 even when the value
        // is also invalid.
        if (addr >= 275) return exception(2)
        if (rawValue != 0x0000 && rawValue != 0xFF00) return exception(3)
        coils[addr] = rawValue == 0xFF00
        // The callback runs after the store, so reading the coil inside it returns the new state.
        onCoilWritten?.invoke(addr, rawValue == 0xFF00)
        return ServeResult(reqData) // echo: addr + raw value
    }

    private fun serveWriteSingleReg(reqData: ByteArray): ServeResult {
        if (reqData.size != 4) return exception(3)
        val addr = TalvifenModbus.u16be(reqData, 0)
        val value = TalvifenModbus.u16be(reqData, 2)
        if (addr >= 4128) return exception(2)
        // Unlike setReg, a Modbus write to a mirror is an error, not a silent no-op.
        if (inMirror(addr)) return exception(2) // read-only mirrors
        val veto = writeRegister(addr, value)
        if (veto != 0) return exception(veto)
        return ServeResult(reqData) // echo: addr + applied value
    }

    private fun serveWriteMultipleRegs(reqData: ByteArray): ServeResult {
        if (reqData.size < 5) return exception(3)
        val start = TalvifenModbus.u16be(reqData, 0)
        val qty = TalvifenModbus.u16be(reqData, 2)
        val byteCount = reqData[4].toInt() and 0xFF
        // byteCount is one byte, so qty is effectively limited to 127. For 3 registers, byteCount
        // must be 6 and the request 11 bytes.
        if (qty == 0 || byteCount != qty * 2 || reqData.size != 5 + byteCount) return exception(3)
        if (start + qty > 4128) return exception(2)
        // The whole request is refused before any write if it touches 4120..4125.
        if (rangeOverlapsStatus(start, qty)) return exception(2)
        for (i in 0 until qty) {
            val value = TalvifenModbus.u16be(reqData, 5 + i * 2)
            // Writes are applied in order. Registers before a vetoed one keep their new values;
            // the veto stops the rest.
            val veto = writeRegister(start + i, value)
            if (veto != 0) return exception(veto)
        }
        return ServeResult(reqData.copyOfRange(0, 4)) // addr + qty echo
    }

    private fun serveWriteMultipleCoils(reqData: ByteArray): ServeResult {
        if (reqData.size < 5) return exception(3)
        val start = TalvifenModbus.u16be(reqData, 0)
        val qty = TalvifenModbus.u16be(reqData, 2)
        val byteCount = reqData[4].toInt() and 0xFF
        // One bit per coil, rounded up to whole bytes: 10 coils need 2 bytes.
        if (qty == 0 || byteCount != (qty + 7) / 8 || reqData.size != 5 + byteCount) return exception(3)
        if (start + qty > 275) return exception(2)
        // Bits are LSB-first, and all coils are stored before any callback fires, so listeners see
        // the complete new state.
        for (i in 0 until qty) coils[start + i] = (reqData[5 + i / 8].toInt() shr (i % 8)) and 1 != 0
        for (i in 0 until qty) onCoilWritten?.invoke(start + i, coils[start + i])
        return ServeResult(reqData.copyOfRange(0, 4)) // addr + qty echo
    }

    /** Apply one register write through the veto hook, then store it; a non-zero write to register 512 goes to [onCommandWritten]. */
    private fun writeRegister(addr: Int, value: Int): Int {
        // With no hook installed every write is accepted. A veto leaves regs untouched.
        val veto = onRegisterWritten?.invoke(addr, value) ?: 0
        if (veto != 0) return veto
        regs[addr] = value
        // Fires after the store and only for non-zero values, so writing 0 clears the command
        // without a notification.
        if (addr == 512 && value != 0) onCommandWritten?.invoke(value)
        return 0
    }

    /** Notified with the value of each non-zero write to the command register (512). */
    var onCommandWritten: ((Int) -> Unit)? = null

    private fun writeAscii(base: Int, maxChars: Int, s: String) {
        val words = TalvifenModbus.packAscii(s, maxChars)
        for (i in words.indices) regs[base + i] = words[i]
    }

    /** Does a read of [start,+qty) touch the channel-measurement block? */
    private fun rangeOverlapsMeasurement(start: Int, qty: Int): Boolean {
        val end = start + qty
        // With 2 channels the block is 4096..4101, so a read of 4100 with qty 4 overlaps.
        val mEnd = 4096 + channelCount * 3
        return start < mEnd && end > 4096
    }

    private var errorFlags = 0
    private var eventCode = 0
    private var eventCounter = 0

    // The read-only status mirrors are synthesized ON READ (not stored), so they're never added to `regs` —
    // a write to one hits `inMirror(addr)` and is ignored or rejected before touching `regs`.
    private fun mirrorReg(addr: Int): Int = when (addr) {
        // bit n = power coil of channel n
        4120 -> (0 until 8).fold(0) { a, ch -> a or (if (coils[TalvifenModbus.coilPower(ch)]) 1 shl ch else 0) }
        // bit n = data coil of channel n
        4121 -> (0 until 8).fold(0) { a, ch -> a or (if (coils[TalvifenModbus.coilData(ch)]) 1 shl ch else 0) }
        // bits 0..2 = coils 256..258
        4122 -> {
            var a = 0
            if (coils[256]) a = a or 1
            if (coils[257]) a = a or 2
            if (coils[258]) a = a or 4
            a
        }
        4123 -> eventCounter
        4124 -> errorFlags
        4125 -> eventCode
        else -> 0
    }

    // Pack coils LSB-first: bit0 of first byte = first coil.
    private fun packCoils(bits: BooleanArray): ByteArray {
        val out = ByteArray(1 + (bits.size + 7) / 8)
        out[0] = ((bits.size + 7) / 8).toByte()
        // 10 coils give a byte count of 2 and 3 output bytes. Bits beyond qty stay 0.
        for (i in bits.indices) if (bits[i]) out[1 + i / 8] = (out[1 + i / 8].toInt() or (1 shl (i % 8))).toByte()
        return out
    }

    // Exception codes: 1 illegal function, 2 illegal data address, 3 illegal data value.
    private fun exception(code: Int) = ServeResult(byteArrayOf(code.toByte()), isException = true, exceptionCode = code)

    /** Is this address one of the read-only status mirrors (4120..4125)? */
    private fun inMirror(addr: Int): Boolean = addr in 4120 until 4126
    /**
     * A half-open overlap test: start 4118 with qty 3 covers 4118..4120 and overlaps.
     */
    private fun rangeOverlapsStatus(start: Int, qty: Int): Boolean {
        return start < 4126 && start + qty > 4120
    }
}
