// Stand-in hub device for tests: ModbusSlaveStore with moving channels, commands, Wi-Fi and firmware, over USB (StandInUsb) or UDP/TCP on loopback.
package com.talvifen.hub.standin

import com.talvifen.hub.core.FirmwarePackage
import com.talvifen.hub.core.modbus.ModbusSlaveStore
import com.talvifen.hub.core.modbus.RtuFramer
import com.talvifen.hub.core.modbus.TalvifenModbus as M
import com.talvifen.hub.core.modbus.TcpFramer
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.sin

class StandInHub(
    serial: String,
    channels: Int = 4,
    firmware: String = "1.0.0",
    hardware: String = "HW-A",
    /** Framing on the TCP link: MBAP when true, else RTU. */
    private val mbap: Boolean = false,
) : Closeable {
    val store = ModbusSlaveStore()
    /** While true the hub answers nothing (a stalled or unplugged device). */
    @Volatile var silent = false
    /** How long each USB request takes to be answered (a slow link). */
    @Volatile var latencyMs = 0L
    @Volatile var locates = 0
        private set
    private val started = System.nanoTime()
    private var tick = 0
    private var image = ByteArray(0)
    private val usbFramer = RtuFramer(RtuFramer.Mode.Request)
    private val toHostQueue = LinkedBlockingDeque<ByteArray>()
    private var udp: DatagramSocket? = null
    @Volatile private var tcp: Socket? = null

    init {
        store.setChannelCount(channels)
        store.setIdentity(serial, firmware, hardware, 6000, 3000)
        store.onMeasurementRead = ::moveChannels
        // The data line follows power, as on the device.
        store.onCoilWritten = { addr, on -> if (addr < M.MAX_CHANNELS && !on) store.setCoil(M.coilData(addr), false) }
        store.onCommandWritten = ::command
        store.onRegisterWritten = ::firmwareWrite
    }

    private fun moveChannels() {
        val t = (System.nanoTime() - started) / 1e9
        tick = (tick + 1) and 0xFFFF
        for (ch in 0 until store.channelCount()) {
            store.setReg(M.measRegV(ch), 5000 + (100 * sin(3 * t + ch)).toInt())
            store.setReg(M.measRegI(ch), if (store.coil(M.coilPower(ch))) 400 + (50 * sin(5 * t + ch)).toInt() else 0)
            store.setReg(M.measRegTick(ch), tick)
        }
    }

    private fun command(code: Int) {
        when (code) {
            M.CMD_LOCATE -> locates++
            M.CMD_FACTORY_RESET -> {
                for (c in 0 until M.MAX_COIL_ADDR) store.setCoil(c, false)
                store.writeAsciiString(M.REG_WIFI_SSID, (M.WIFI_SSID_REGS + M.WIFI_PASSWORD_REGS) * 2, "")
                store.recordEvent(M.EVENT_FACTORY_RESET, 0)
            }
            M.CMD_ATTACH -> connect(store.asciiString(M.REG_TCP_HOST, M.TCP_HOST_REGS * 2), store.reg(M.REG_TCP_PORT))
            M.CMD_DETACH -> tcp?.close()
        }
        store.setCommandStatus(M.CMD_STATUS_OK)
    }

    private fun u32(addr: Int) = store.reg(addr) or (store.reg(addr + 1) shl 16)

    private fun firmwareWrite(addr: Int, value: Int): Int {
        if (addr == M.REG_FW_COMMAND) {
            val state = when (value) {
                M.FW_CMD_BEGIN -> M.FW_STATE_RECEIVING.also { image = ByteArray(u32(M.REG_FW_IMAGE_SIZE)) }
                M.FW_CMD_COMMIT -> if (FirmwarePackage.crc32(image) == u32(M.REG_FW_IMAGE_CRC)) {
                    // "Restarts" into the new image: the identity reports the new version.
                    store.writeAsciiString(M.REG_FIRMWARE_VERSION, 16, store.asciiString(M.REG_FW_VERSION, 16))
                    M.FW_STATE_READY
                } else M.FW_STATE_ERROR
                else -> M.FW_STATE_IDLE
            }
            store.setReg(M.REG_FW_STATE, state)
        } else if (addr in M.REG_FW_DATA until M.REG_FW_DATA + M.FW_DATA_REGS) {
            val at = u32(M.REG_FW_OFFSET) + (addr - M.REG_FW_DATA) * 2
            if (at < image.size) image[at] = (value shr 8).toByte()
            if (at + 1 < image.size) image[at + 1] = value.toByte()
        }
        return 0
    }

    /** One request frame in, its reply frame out; null when silent or not a frame. */
    @Synchronized
    fun answer(frame: ByteArray, mbap: Boolean): ByteArray? {
        if (silent) return null
        if (mbap) {
            val (h, pdu) = M.parseTcpFrame(frame) ?: return null
            val r = store.serve(pdu.func, pdu.data)
            return M.buildTcpFrame(h.transactionId, h.unitId, if (r.isException) pdu.func or M.EXCEPTION_MASK else pdu.func, r.data)
        }
        val (addr, pdu) = M.parseRtuFrame(frame) ?: return null
        if (pdu.isException) return null
        val r = store.serve(pdu.func, pdu.data)
        return M.buildRtuFrame(addr, if (r.isException) pdu.func or M.EXCEPTION_MASK else pdu.func, r.data)
    }

    /** Bytes of a bulk OUT transfer from the USB host. */
    fun fromHost(bytes: ByteArray) {
        val frames = synchronized(usbFramer) { usbFramer.feed(bytes) }
        if (frames.isNotEmpty()) Thread.sleep(latencyMs)
        for (f in frames) answer(f, false)?.let(toHostQueue::put)
    }

    /** A bulk IN transfer: up to [len] bytes within [timeoutMs] (0 = no limit), -1 on timeout. */
    fun toHost(buf: ByteArray, off: Int, len: Int, timeoutMs: Int): Int {
        val chunk = (if (timeoutMs == 0) toHostQueue.take() else toHostQueue.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS)) ?: return -1
        val n = minOf(len, chunk.size)
        chunk.copyInto(buf, off, 0, n)
        if (n < chunk.size) toHostQueue.putFirst(chunk.copyOfRange(n, chunk.size))
        return n
    }

    /** Answers the discovery probe (and attach/detach) on UDP [host]:[port]; shares the port with the app's socket. */
    fun listenUdp(host: String, port: Int) {
        val s = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(host, port)) }
        udp = s
        thread(isDaemon = true, name = "stand-in-hub-udp") {
            val buf = ByteArray(512)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                try { s.receive(p) } catch (e: IOException) { break }
                answer(buf.copyOf(p.length), false)?.let { s.send(DatagramPacket(it, it.size, p.socketAddress)) }
            }
        }
    }

    /** After the attach command: connects to the app's TCP server and serves Modbus on it. */
    private fun connect(host: String, port: Int) = thread(isDaemon = true, name = "stand-in-hub-tcp") {
        val sock = try { Socket(host, port) } catch (e: IOException) { return@thread }
        tcp = sock
        val feed: (ByteArray) -> List<ByteArray> = if (mbap) TcpFramer()::feed else RtuFramer(RtuFramer.Mode.Request)::feed
        val buf = ByteArray(512)
        try {
            while (true) {
                val n = sock.getInputStream().read(buf)
                if (n < 0) break
                for (f in feed(buf.copyOf(n))) answer(f, mbap)?.let { sock.getOutputStream().write(it) }
            }
        } catch (_: IOException) {
        } finally { sock.close() }
    }

    override fun close() {
        udp?.close()
        tcp?.close()
    }
}
