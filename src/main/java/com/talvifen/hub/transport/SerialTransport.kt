package com.talvifen.hub.transport

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.SerialTimeoutException
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Opens the module's USB serial port and exchanges raw bytes.
 * Single connection; a read thread streams incoming bytes onto [onData]; [write] is serialized.
 */
class SerialTransport(private val usbManager: UsbManager) {
    /**
     * tryEmit never suspends the reader thread. When 64 chunks are waiting on a slow collector,
     * further chunks are dropped. With no collector, every chunk is lost.
     */
    private val _onData = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    val onData: SharedFlow<ByteArray> = _onData.asSharedFlow()

    // port/connection are written under ioLock, but read lock-free in the hot read path (isOpen,
    // the reader-loop identity check), so they are @Volatile to publish open/close across threads.
    @Volatile private var port: UsbSerialPort? = null
    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var closed = true
    private val ioLock = Any()

    companion object {
        /** True if a usb-serial driver recognizes the device. */
        fun isSupported(device: UsbDevice): Boolean =
            UsbSerialProber.getDefaultProber().probeDevice(device) != null

        /**
         * A genuine serial disconnect (cable unplugged / device gone). A timeout is NOT one — the
         * port is still working after it elapses.
         */
        fun isDisconnect(e: IOException): Boolean = e !is SerialTimeoutException
    }

    /** Returns false if the driver does not recognize the device or permission/open fails. */
    fun open(device: UsbDevice): Boolean = synchronized(ioLock) {
        // Any previous port is closed first. Its reader then exits, because `port` no longer
        // matches the port it was started with.
        closeLocked()
        val driver = UsbSerialProber.getDefaultProber().probeDevice(device) ?: return false
        if (!usbManager.hasPermission(device)) return false
        val conn = usbManager.openDevice(device) ?: return false
        val p = driver.ports.firstOrNull() ?: run {
            // Nothing owns the connection yet, so it has to be closed here.
            conn.close(); return false
        }
        try {
            p.open(conn)
            // Line settings are fixed at 115200 baud, 8 data bits, 1 stop bit, no parity. No other
            // rate is tried.
            p.setParameters(115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
        } catch (e: IOException) {
            runCatching { p.close() }
            conn.close()
            return false
        }
        // Publish and start the reader only after the port is fully open and configured.
        port = p
        connection = conn
        closed = false
        startReader(p)
        return true
    }

    fun close() = synchronized(ioLock) { closeLocked() }

    private fun closeLocked() {
        // `closed` is set before the port is released, so the reader loop and isOpen stop treating
        // the port as usable first.
        closed = true
        val p = port
        val c = connection
        port = null
        connection = null
        // Close failures are ignored so that both the port and the connection always get closed.
        runCatching { p?.close() }
        runCatching { c?.close() }
    }

    fun isOpen(): Boolean = !closed && port != null

    @Throws(IOException::class)
    fun write(bytes: ByteArray) = synchronized(ioLock) {
        val p = port
        if (closed || p == null) throw IOException("serial port closed")
        try {
            // A timeout of 0 waits without limit while holding ioLock.
            p.write(bytes, 0)
        } catch (e: IOException) {
            // Mirror the reader loop — only close the transport (clearing `port` so the app can
            // reconnect) on a real disconnect, and rethrow either way so the protocol layer still
            // sees the failure.
            if (isDisconnect(e)) closeLocked()
            throw e
        }
    }

    private fun startReader(p: UsbSerialPort) {
        Thread({
            val buf = ByteArray(1024)
            // The identity check stops an old reader even after a later open has set `closed` back
            // to false.
            while (!closed && port === p) {
                try {
                    // The 500 ms timeout makes the loop recheck `closed` at least that often.
                    val n = p.read(buf, 500)
                    // The chunk is copied because `buf` is reused on the next read.
                    if (n > 0) _onData.tryEmit(buf.copyOfRange(0, n))
                } catch (e: IOException) {
                    // A real disconnect ends the loop and closes the port. A timeout just wraps —
                    // the port is still alive, so keep reading.
                    if (isDisconnect(e)) {
                        // The reader does not hold ioLock here, so taking it cannot deadlock with
                        // itself. Only the port this reader was started with is closed.
                        synchronized(ioLock) { if (port === p) closeLocked() }
                        break
                    }
                }
            }
        }, "usb-serial-reader").apply { isDaemon = true }.start()
    }
}
