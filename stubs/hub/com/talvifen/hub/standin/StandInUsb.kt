// Stand-in USB for Robolectric: StandInUsb.install(hub) lists the hub as a CDC-ACM device; the UsbDeviceConnection shadow carries its bytes.
package com.talvifen.hub.standin

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import java.util.concurrent.ConcurrentHashMap
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object StandInUsb {
    /**
     * A rule that runs before MainActivity starts: discovery probes only 127.0.0.2 (on this
     * machine, nothing listens there), and [hub], if given, is attached over USB; after the test
     * (MainActivity closed) the hub is closed.
     *
     * It also applies snapshot writes made outside composition (a scroll range set in layout) from
     * a main-looper handler. Compose posts that work once through its own UI dispatcher; when an
     * earlier test in the same sandbox ended with that post queued, the looper reset drops it and
     * the dispatcher never posts again, so such writes stay pending and Compose never gets idle.
     */
    fun beforeStart(hub: StandInHub?) = object : ExternalResource() {
        private var applier: ObserverHandle? = null

        override fun before() {
            RuntimeEnvironment.getApplication().getSharedPreferences("hub", Context.MODE_PRIVATE)
                .edit().putString("discovery_host", "127.0.0.2").commit()
            hub?.let { install(it) }
            Snapshot.sendApplyNotifications()
            val main = Handler(Looper.getMainLooper())
            val apply = Runnable { Snapshot.sendApplyNotifications() }
            applier = Snapshot.registerGlobalWriteObserver { if (!main.hasCallbacks(apply)) main.post(apply) }
        }

        override fun after() {
            applier?.dispose()
            hub?.close()
        }
    }

    internal val hubs = ConcurrentHashMap<String, StandInHub>()

    /**
     * Makes the system UsbManager list [hub] as a CDC-ACM device with permission granted, and
     * returns that device. The test class needs `@Config(shadows = [StandInUsbConnection::class])`.
     */
    fun install(hub: StandInHub, name: String = "/dev/bus/usb/001/002"): UsbDevice {
        val comm = UsbInterface(0, 0, "CDC control", UsbConstants.USB_CLASS_COMM, 2, 1)
        comm.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)))
        val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "CDC", 0x80, 50)
        config.setInterfaces(arrayOf(comm, data))
        val device = UsbDevice.Builder(
            name, 0x1209, 0x5753, UsbConstants.USB_CLASS_MISC, 2, 1, "Talvifen", "Stand-in hub", "1.00",
            arrayOf(config), null, false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = hub.store.asciiString(3, 16)
        })
        hubs[name] = hub
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        return device
    }
}

/** A UsbDeviceConnection to an installed [StandInHub]: bulk OUT bytes go to the hub, bulk IN bytes come from it. */
@Implements(UsbDeviceConnection::class)
class StandInUsbConnection {
    private var hub: StandInHub? = null

    @Implementation
    protected fun __constructor__(device: UsbDevice) { hub = StandInUsb.hubs[device.deviceName] }

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean) = hub != null

    @Implementation
    protected fun releaseInterface(intf: UsbInterface) = true

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        if (hub == null) -1 else length

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val h = hub ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return h.toHost(buffer, offset, length, timeout)
        h.fromHost(buffer.copyOfRange(offset, offset + length))
        return length
    }

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) = bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    protected fun close() { hub = null }
}
