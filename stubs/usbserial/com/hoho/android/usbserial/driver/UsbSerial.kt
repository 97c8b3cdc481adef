// Stand-in for the usb-serial-for-android members transport/SerialTransport.kt calls: a CDC-ACM port over UsbDeviceConnection.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException
import java.io.InterruptedIOException

/** A write that did not complete within its timeout; the port is still usable. */
class SerialTimeoutException(message: String) : InterruptedIOException(message)

interface UsbSerialDriver {
    val ports: List<UsbSerialPort>
}

interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    /** [timeout] in ms; 0 waits without limit. */
    fun write(src: ByteArray, timeout: Int)
    /** Bytes read into [dest], 0 when [timeout] ms passed without data; IOException when the device is gone. */
    fun read(dest: ByteArray, timeout: Int): Int
    fun close()

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}

/** Recognizes CDC-ACM devices: a CDC data interface with bulk endpoints. */
class UsbSerialProber {
    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        if (interfaces(device).any { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }) CdcAcmSerialDriver(device) else null

    companion object {
        @JvmStatic fun getDefaultProber() = UsbSerialProber()
    }
}

private fun interfaces(device: UsbDevice) = (0 until device.interfaceCount).map(device::getInterface)

class CdcAcmSerialDriver(device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(CdcAcmSerialPort(device))
}

class CdcAcmSerialPort(private val device: UsbDevice) : UsbSerialPort {
    private var connection: UsbDeviceConnection? = null
    private var control: UsbInterface? = null
    private var data: UsbInterface? = null
    private var readEndpoint: UsbEndpoint? = null
    private var writeEndpoint: UsbEndpoint? = null

    /**
     * This stub does not check whether the port is already open, unlike the library, which throws
     * IOException when open is called a second time.
     */
    override fun open(connection: UsbDeviceConnection) {
        val all = interfaces(device)
        val c = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
        val d = all.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA } ?: throw IOException("no CDC data interface")
        if ((c != null && !connection.claimInterface(c, true)) || !connection.claimInterface(d, true)) throw IOException("cannot claim CDC interfaces")
        val bulk = (0 until d.endpointCount).map(d::getEndpoint).filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        readEndpoint = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: throw IOException("no bulk IN endpoint")
        writeEndpoint = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: throw IOException("no bulk OUT endpoint")
        this.connection = connection
        control = c
        data = d
        // SET_CONTROL_LINE_STATE with DTR and RTS: many CDC devices only send while DTR is asserted.
        controlOut(SET_CONTROL_LINE_STATE, 0x03, null)
    }

    /**
     * Baud rate, data bits and parity are sent unchecked, and any stop-bit value other than
     * STOPBITS_1 goes out as 2 stop bits, whereas the library rejects invalid parameters with
     * IllegalArgumentException.
     */
    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        // Line coding: dwDTERate (little endian), bCharFormat (0 = 1 stop bit, 2 = 2), bParityType, bDataBits.
        val stop = if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2
        val coding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            stop.toByte(), parity.toByte(), dataBits.toByte(),
        )
        controlOut(SET_LINE_CODING, 0, coding)
    }

    private fun controlOut(request: Int, value: Int, buf: ByteArray?) {
        val conn = connection ?: throw IOException("port not open")
        val n = conn.controlTransfer(REQTYPE_HOST_TO_INTERFACE, request, value, control?.id ?: 0, buf, buf?.size ?: 0, CONTROL_TIMEOUT_MS)
        if (n < 0) throw IOException("control request 0x${request.toString(16)} failed")
    }

    override fun write(src: ByteArray, timeout: Int) {
        val conn = connection ?: throw IOException("port not open")
        var off = 0
        while (off < src.size) {
            val n = conn.bulkTransfer(writeEndpoint, src, off, src.size - off, timeout)
            if (n <= 0) {
                if (timeout != 0) throw SerialTimeoutException("write timed out after $off of ${src.size} bytes")
                throw IOException("write failed after $off of ${src.size} bytes")
            }
            off += n
        }
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
        val conn = connection ?: throw IOException("port not open")
        val start = System.nanoTime()
        val n = conn.bulkTransfer(readEndpoint, dest, dest.size, timeout)
        if (n >= 0) return n
        // -1 is both "timed out" and "device gone"; only a failure before the timeout means gone.
        if (timeout == 0 || System.nanoTime() - start < timeout * 1_000_000L) throw IOException("USB connection lost")
        return 0
    }

    /**
     * This stub only releases the claimed interfaces and leaves the UsbDeviceConnection open,
     * unlike the library, whose close also closes the connection.
     */
    override fun close() {
        val conn = connection ?: return
        connection = null
        control?.let(conn::releaseInterface)
        data?.let(conn::releaseInterface)
    }

    private companion object {
        const val REQTYPE_HOST_TO_INTERFACE = 0x21
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
        const val CONTROL_TIMEOUT_MS = 5000
    }
}
