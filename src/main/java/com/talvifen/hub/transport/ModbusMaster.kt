package com.talvifen.hub.transport

import com.talvifen.hub.core.modbus.TalvifenModbus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Modbus master di atas [ModbusLink]: mutex supaya transaksi tidak tabrakan
 * (satu alur komunikasi per bus), retry kalau timeout.
 */
class ModbusMaster(private val link: ModbusLink) {

    /**
     * One lock per master instance, so only calls made through this instance are serialized.
     */
    private val mutex = Mutex()

    companion object {
        const val MAX_RETRIES = 2
        const val MAX_IDENTIFY_MISMATCH = 3
        const val UNKNOWN_MODEL = "?"
    }

    /** FC03. */
    suspend fun readRegisters(start: Int, count: Int): IntArray {
        val resp = transaction(3, TalvifenModbus.reqReadHolding(start, count))
        val regs = TalvifenModbus.respReadRegisters(resp) ?: throw ModbusException(2)
        // A short reply is reported as exception code 2, the same as an unparseable one.
        if (regs.size != count) throw ModbusException(2)
        return regs
    }

    /** FC01. */
    suspend fun readCoils(start: Int, count: Int): BooleanArray {
        val resp = transaction(1, TalvifenModbus.reqReadCoils(start, count))
        return TalvifenModbus.respReadCoils(resp, count) ?: throw ModbusException(2)
    }

    /** FC05. */
    suspend fun writeSingleCoil(addr: Int, on: Boolean) {
        transaction(5, TalvifenModbus.reqWriteSingleCoil(addr, on))
    }

    /** FC06. */
    suspend fun writeSingleRegister(addr: Int, value: Int) {
        transaction(6, TalvifenModbus.reqWriteSingleRegister(addr, value))
    }

    /** FC16. */
    suspend fun writeMultipleRegisters(start: Int, values: IntArray) {
        transaction(16, TalvifenModbus.reqWriteMultipleRegisters(start, values))
    }

    /** FC15. */
    suspend fun writeMultipleCoils(start: Int, values: BooleanArray) {
        transaction(15, TalvifenModbus.reqWriteMultipleCoils(start, values))
    }

    suspend fun setSampleRate(hz: Int) = writeSingleRegister(256, hz)

    // ---- Identify ----

    /**
     * Coba identify sampai [MAX_IDENTIFY_MISMATCH] kali. Kembalikan null kalau
     * model tetap tidak dikenali setelah semua percobaan.
     */
    suspend fun readIdentity(): Identity? {
        // Each attempt is a full 29-register read. A ModbusException from any attempt aborts the
        // loop and does not count as a mismatch.
        repeat(MAX_IDENTIFY_MISMATCH) {
            val ident = readIdentityOnce()
            if (ident.model != UNKNOWN_MODEL) return ident
        }
        return null
    }

    private suspend fun readIdentityOnce(): Identity {
        val regs = readRegisters(0, 29)
        // indeks register relatif ke awal blok identitas.
        require(regs.size >= 29)
        val serial = TalvifenModbus.unpackAscii(regs.copyOfRange(3, 11), 16)
        val fw = TalvifenModbus.unpackAscii(regs.copyOfRange(11, 19), 16)
        val data = TalvifenModbus.unpackAscii(regs.copyOfRange(19, 27), 16)
        val chCount = regs[2]
        // Register 0 = kode model (0x5753), jumlah channel 1..8.
        val modelOk = regs[0] == 22355 && chCount in 1..8
        return Identity(
            if (modelOk) "HBP_USB2_${chCount}CH" else UNKNOWN_MODEL,
            serial,
            fw,
            data,
            chCount,
            regs[27] / 1000.0,
            regs[28] / 1000.0,
        )
    }

    // ---- Wi-Fi ----

    suspend fun readWifiSettings(): WifiSettings {
        val all = IntArray(48)
        // 48 register dibaca dalam 3 batch @16 register
        var addr = 320
        var offset = 0
        repeat(3) {
            val chunk = readRegisters(addr, 16)
            chunk.copyInto(all, offset)
            addr += 16
            offset += 16
        }
        val ssid = TalvifenModbus.unpackAscii(all.copyOfRange(0, 16), 32)
        // Indices 16..47 are 32 registers, which holds 64 characters.
        val pass = TalvifenModbus.unpackAscii(all.copyOfRange(16, all.size), 64)
        return WifiSettings(ssid, pass)
    }

    /**
     * Tulis SSID, lalu password hanya kalau [writePassword] true; setelah itu
     * baca ulang pengaturan dari perangkat.
     */
    suspend fun writeWifiSettings(ssid: String, password: String, writePassword: Boolean): WifiSettings {
        // SSID: 32 char = tepat 16 register (320–335), ASCII packed 2 char/reg, sisa padding null.
        val ssidRegs = TalvifenModbus.packAscii(ssid.trim().take(32), 32)
        writeMultipleRegisters(320, ssidRegs)
        if (writePassword) {
            // Password: 64 char ASCII = tepat 32 register (336–367), 2 char/reg, sisa padding null.
            val passRegs = TalvifenModbus.packAscii(password.take(64), 64)
            // Ditulis dalam dua batch @16 register.
            writeMultipleRegisters(336, passRegs.copyOfRange(0, 16))
            writeMultipleRegisters(352, passRegs.copyOfRange(16, 32))
        }
        // Returns what the device now holds, not the input, so the caller sees the stored values.
        return readWifiSettings()
    }

    // ---- Measurement / polling ----

    data class PollResult(
        val channels: List<Triple<Double, Double, Long>>, // per channel: (reg/1000, reg/1000, raw 16-bit)
        val mirror: StatusMirror?,                        // null kalau respons kurang dari 30 register
        val validChannelCount: Int = channels.size,
    )

    /**
     * Baca 30 holding register mulai 0x1000 dalam satu transaksi FC03:
     * 3 register per channel, lalu status mirror di register 24..29.
     */
    suspend fun poll(channelCount: Int): PollResult {
        val resp = transaction(3, TalvifenModbus.reqReadHolding(4096, 30))
        val regs = TalvifenModbus.respReadRegisters(resp) ?: throw ModbusException(2)
        if (regs.isEmpty()) throw ModbusException(2)
        /**
         * Never index past the reply. A 12-register reply gives at most 4 channels even if 8 are
         * requested.
         */
        val chanCount = minOf(channelCount, regs.size / 3)
        val channels = (0 until chanCount).map { ch ->
            val r = regs[ch * 3]
            val t = regs[ch * 3 + 1]
            // Masked to unsigned 16 bits, so a register read as -1 yields 65535.
            val adcRaw = regs[ch * 3 + 2] and 0xffff
            Triple(r / 1000.0, t / 1000.0, adcRaw.toLong())
        }
        /**
         * The mirror needs the full 30 registers. Shorter replies still return channel data, with
         * a null mirror.
         */
        val mirror = if (regs.size >= 30) StatusMirror(
            powerBits   = regs[24],
            dataBits    = regs[25],
            cfgBits     = regs[26],
            eventCounter= regs[27],
            errorFlags  = regs[28],
            eventCode   = regs[29],
        ) else null
        return PollResult(channels, mirror, channels.size)
    }

    /** Baca hanya data channel (3 register per channel) tanpa status mirror. */
    suspend fun readMeasurement(channelCount: Int): List<Triple<Double, Double, Long>> {
        val regs = readRegisters(4096, channelCount * 3)
        return (0 until channelCount).map { ch ->
            Triple(regs[ch * 3] / 1000.0, regs[ch * 3 + 1] / 1000.0, (regs[ch * 3 + 2] and 0xffff).toLong())
        }
    }

    /**
     * Snapshot status mirror; bit i pada [powerBits] / [dataBits] = channel i.
     */
    data class StatusMirror(
        val powerBits: Int,
        val dataBits: Int,
        val cfgBits: Int,
        val eventCounter: Int,
        val errorFlags: Int,
        val eventCode: Int,
    ) {
        /**
         * If powerBits = 0b101, channels 0 and 2 report power on.
         */
        fun powerOn(ch: Int) = (powerBits shr ch) and 1 == 1
        fun dataLineOn(ch: Int) = (dataBits shr ch) and 1 == 1
    }

    val isOpen: Boolean get() = link.isOpen

    // ---- internal ----

    /**
     * Serialize transaksi (mutex) + retry kalau timeout, total MAX_RETRIES + 1 percobaan.
     * Kalau semua timeout, timeout terakhir dilempar ulang.
     */
    private suspend fun transaction(func: Int, pduData: ByteArray): ByteArray = mutex.withLock {
        var lastTimeout: ModbusTimeoutException? = null
        // Only timeouts are retried, for three attempts in total; any other exception propagates
        // at once. Retries happen inside the lock, so no other transaction can slip in between
        // attempts.
        repeat(MAX_RETRIES + 1) {
            try {
                val resp = link.transact(func, pduData)
                return@withLock resp
            } catch (te: ModbusTimeoutException) {
                lastTimeout = te
            }
        }
        throw lastTimeout ?: ModbusTimeoutException()
    }
}
