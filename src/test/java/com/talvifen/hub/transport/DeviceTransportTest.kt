/*
 * Connects DeviceTransport to a StandInHub through the app's attach paths: USB serial under
 * Robolectric, or UDP discovery plus Modbus TCP on loopback. It then checks what reaches
 * DeviceManager, TagDatabase and SampleBuffer. Work runs on scope with Dispatchers.IO, so
 * assertions poll with eventually, and collected captures events into thread-safe lists. tearDown
 * closes the transports, then the hub and the device manager, and cancels scope last so no
 * coroutine outlives the test.
 */
package com.talvifen.hub.transport

import android.hardware.usb.UsbManager
import com.talvifen.hub.DeviceDiscoveryWatcher
import com.talvifen.hub.FirmwareRequestWatcher
import com.talvifen.hub.TcpConnectionWatcher
import com.talvifen.hub.UsbApprovalAttach
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.FirmwarePackage
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.modbus.TalvifenModbus as M
import com.talvifen.hub.loadWifiSettings
import com.talvifen.hub.standin.StandInHub
import com.talvifen.hub.standin.StandInUsb
import com.talvifen.hub.standin.StandInUsbConnection
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbConnection::class])
class DeviceTransportTest {
    private val tags = TagDatabase()
    private val devices = DeviceManager()
    private val buffer = SampleBuffer()
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The tests read the hardware id HW-A back from the device record, and the firmware package
     * targets it.
     */
    private val hub = StandInHub(ID, channels = 4, hardware = "HW-A")
    private var transport: DeviceTransport? = null
    private var serial: SerialTransport? = null

    @After
    fun tearDown() {
        transport?.close()
        serial?.close()
        hub.close()
        devices.close()
        scope.cancel()
    }

    /** The app's USB path: permission granted → SerialTransport.open → UsbApprovalAttach. */
    private fun attachUsb(): DeviceTransport = runBlocking {
        val device = StandInUsb.install(hub)
        val s = SerialTransport(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!)
        serial = s
        assertTrue(s.open(device))
        // No discovery is passed here, so this transport only sees devices attached through the
        // serial port.
        val t = DeviceTransport(tags, devices, buffer, null, scope)
        transport = t
        scope.wireCommands(Dispatchers.IO, t)
        scope.launch { FirmwareRequestWatcher(devices, t)() }
        // Runs inside runBlocking, so the device is registered by the time attachUsb returns;
        // callers read deviceById straight away.
        UsbApprovalAttach(t, SerialTransportPort(s))()
        t
    }

    private fun <T> collected(flow: Flow<T>): MutableList<T> = CopyOnWriteArrayList<T>().also { out ->
        scope.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { out += it } }
    }

    /**
     * Polls every 20 ms until probe returns a value that is neither null nor false, then returns
     * that value. A Boolean probe therefore yields true, and other probes yield their value. After
     * ms milliseconds, check throws.
     */
    private fun <T : Any> eventually(ms: Long = 5_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (true) {
            probe()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < end) { "not reached within $ms ms" }
            Thread.sleep(20)
        }
    }

    @Test
    fun usbAttachRegistersTheHubAndPollingFeedsTagsAndBuffer() {
        val t = attachUsb()
        val d = devices.deviceById(ID)!!
        assertTrue(d.isCdc && d.online)
        assertEquals("HBP_USB2_4CH" to "HW-A", d.model to d.hardwareVersion)
        assertEquals(listOf("CH1", "CH2", "CH3", "CH4"), tags.channels(ID).map { it.id })
        assertEquals(ID, t.activeIdChanged.value)
        // Five samples on the last channel show that polling covers all four channels.
        eventually { buffer.rawCount(ID, "CH4") >= 5 }
        val v = tags.measurement(ID, "CH1", "voltage")
        assertTrue(v in 4.8..5.2)
        eventually { tags.measurement(ID, "CH1", "voltage") != v }
        val ticks = buffer.samples(ID, "CH1").map { it.tick }
        // Ticks must be strictly increasing: any repeated or out-of-order tick makes
        // sorted().distinct() differ from the list.
        assertEquals(ticks.sorted().distinct(), ticks)
    }

    @Test
    fun channelWritesReachTheHubCoilsAndFailuresAreReported() {
        val t = attachUsb()
        val failures = collected(t.writeFailures)
        tags.setPower(ID, "CH2", true)
        // The data line follows power, so it is switched once the device reports the power on.
        eventually { hub.store.coil(M.coilPower(1)) && tags.isChannelOn(ID, "CH2") }
        tags.setDataLine(ID, "CH2", true)
        tags.setChannelDefaultPower(ID, "CH3", true)
        tags.setChannelDefaultData(ID, "CH4", true)
        // CH2's data line is index 1, CH3's default power is index 2, and CH4's default data is
        // index 3.
        eventually { listOf(M.coilData(1), M.coilDefaultPower(2), M.coilDefaultData(3)).all(hub.store::coil) }
        // Current flows on the powered channel and its energy accumulates.
        eventually { tags.measurement(ID, "CH2", "current") > 0.3 && tags.measurement(ID, "CH2", "energy") > 0.0 }
        // The hub switches the channel off by itself: the status mirror brings the tags along.
        hub.store.setCoil(M.coilPower(1), false)
        eventually { !tags.isChannelOn(ID, "CH2") }

        // With the hub silent, no write gets a reply.
        hub.silent = true
        tags.setPower(ID, "CH1", true)
        // The first failed write is reported as a Timeout that carries the requested kind and
        // value.
        assertEquals(WriteFailure(ID, "CH1", WriteKind.Power, true, WriteFailureReason.Timeout), eventually { failures.firstOrNull() })
        // The same timeout marks the device offline and sets transportFault.
        eventually { devices.deviceById(ID)?.online == false && t.transportFault.value != null }
        assertFalse(tags.isChannelOnline(ID, "CH1"))
        tags.setPower(ID, "CH1", false)
        // Once the session is gone, the next write fails with NoSession.
        assertEquals(WriteFailureReason.NoSession, eventually { failures.getOrNull(1) }.reason)
    }

    @Test
    fun locateAndFactoryResetAreAcked() {
        val t = attachUsb()
        val acks = collected(devices.deviceEvent)
        val events = collected(t.deviceEvents)
        // Each command adds one ack to deviceEvent, and the acks arrive in call order.
        devices.locateDevice(ID)
        eventually { acks.size == 1 }
        devices.factoryReset(ID)
        eventually { acks.size == 2 }
        assertEquals(listOf(ID to "命令执行成功", ID to "命令执行成功"), acks)
        // Only the locate command reached the hub's locate counter.
        assertEquals(1, hub.locates)
        // The factory reset also appears on deviceEvents with argument 0.
        assertEquals(DeviceEvent(ID, M.EVENT_FACTORY_RESET, 0), eventually { events.firstOrNull() })
    }

    @Test
    fun wifiIsReadAndSaved() = runBlocking {
        // The registers are set before attach so that the first read returns them; 32 and 64 are
        // the widths these helpers take.
        hub.store.writeAsciiString(M.REG_WIFI_SSID, 32, "lab-net")
        hub.store.writeAsciiString(M.REG_WIFI_PASSWORD, 64, "old-pass")
        val t = attachUsb()
        assertEquals(WifiSettings("lab-net", "old-pass"), loadWifiSettings(t, ID))
        val saved = collected(t.wifiSaveResults)
        // With the last flag false, the password is not written: the cache keeps old-pass and only
        // the SSID changes.
        t.setWifiSettings(ID, "new-net", "not-written", false)
        assertEquals(WifiSettings("new-net", "old-pass"), t.cachedWifiSettings(ID))
        t.setWifiSettings(ID, "new-net", "new-pass", true)
        // With the flag true, the new password reaches the hub's registers.
        assertEquals("new-pass", hub.store.asciiString(M.REG_WIFI_PASSWORD, 64))
        // Both saves report success, including the one that did not write the password.
        assertEquals(listOf(WifiSaveResult(ID, true), WifiSaveResult(ID, true)), eventually { saved.takeIf { it.size == 2 } })
    }

    @Test
    fun firmwareUpgradeFinishesOkAndACancelAborts() {
        val t = attachUsb()
        // 12,001 is odd, so any split into even-sized chunks ends on a short one.
        val pkg = firmware("2.0.0", "HW-A", ByteArray(12_001) { (it * 7).toByte() })
        val events = CopyOnWriteArrayList<FirmwareUpgradeEvent>()
        val cancelOnProgress = AtomicBoolean(true)
        // While cancelOnProgress is set, the collector cancels on the first Progress event; the
        // second run clears the flag first.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            t.firmwareEvents.collect {
                events += it
                if (cancelOnProgress.get() && it is FirmwareUpgradeEvent.Progress) t.cancelFirmwareUpgrade(ID)
            }
        }
        devices.firmwareUpgrade(ID, pkg)
        // A cancelled upgrade ends with a failed Finished event and a message.
        assertEquals(FirmwareUpgradeEvent.Finished(ID, false, "固件升级已取消"), eventually { events.lastOrNull() as? FirmwareUpgradeEvent.Finished })
        // After the abort, the hub's firmware state register is back to idle.
        assertEquals(M.FW_STATE_IDLE, hub.store.reg(M.REG_FW_STATE))
        // The upgrade flag must clear before the second run starts.
        eventually { !t.isUpgrading(ID) }

        cancelOnProgress.set(false)
        events.clear()
        devices.firmwareUpgrade(ID, pkg)
        // The full upload is given 20 s instead of the default 5 s.
        assertEquals(FirmwareUpgradeEvent.Finished(ID, true), eventually(20_000) { events.lastOrNull() as? FirmwareUpgradeEvent.Finished })
        assertEquals(FirmwareUpgradeEvent.Progress(ID, 12_001, 12_001), events.last { it is FirmwareUpgradeEvent.Progress })
        // Confirmed carries the expected version and the version read back, and the device record
        // then shows the new version.
        assertTrue(FirmwareUpgradeEvent.Confirmed(ID, true, "2.0.0", "2.0.0") in events)
        assertEquals("2.0.0", devices.deviceById(ID)?.firmwareVersion)
    }

    @Test
    fun aDiscoveredHubConnectsOverTcpOnLoopbackAndIsPolled() {
        val netHub = StandInHub("NET-0002", channels = 2, mbap = true)
        // Binding a socket to port 0 and closing it picks a free UDP port, which the hub's
        // listener then uses.
        val udpPort = DatagramSocket(0).use { it.localPort }
        netHub.listenUdp(HUB_HOST, udpPort)
        // Port 0 lets the system choose a port; boundPort() passes the actual one to the
        // transport.
        val server = TcpServerTransport(0, TcpFraming.Mbap)
        // The discovery_host setting: one loopback entry whose broadcast is the stand-in's address.
        val loopback = Ipv4Interface("lo", InetAddress.getByName("127.0.0.1") as Inet4Address, 8, InetAddress.getByName(HUB_HOST) as Inet4Address)
        // The interface list holds only the loopback entry, so the broadcast goes to HUB_HOST on
        // udpPort.
        val discovery = UdpDiscovery(udpPort) { listOf(loopback) }
        try {
            // Both restart after close().
            assertTrue(server.listen()); server.close(); assertTrue(server.listen())
            assertTrue(discovery.start()); discovery.close(); assertTrue(discovery.start())
            val t = DeviceTransport(tags, devices, buffer, discovery, scope, server.boundPort())
            transport = t
            // Both watchers start before the broadcast, so the discovery reply and the incoming
            // TCP connection are both handled.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { TcpConnectionWatcher(server, t)() }
            scope.launch(start = CoroutineStart.UNDISPATCHED) { DeviceDiscoveryWatcher(discovery, t)() }
            assertTrue(discovery.broadcast())
            eventually { buffer.rawCount("NET-0002", "CH2") >= 3 }
            val d = devices.deviceById("NET-0002")!!
            assertTrue(d.online && !d.isCdc)
            assertEquals(listOf("CH1", "CH2"), tags.channels("NET-0002").map { it.id })
            assertTrue(tags.measurement("NET-0002", "CH2", "voltage") > 4.0)
        } finally {
            server.close()
            discovery.close()
            netHub.close()
        }
    }

    /** An HBFW v1 package around [image]. */
    private fun firmware(version: String, hardwareId: String, image: ByteArray): ByteArray {
        // All u32 fields are little-endian: magic at 0, format 1 at 4, image size at 8, image
        // CRC-32 at 12, version text at 16, target base at 32, hardware id at 36. For example, a
        // size of 12,001 = 0x2EE1 is stored as E1 2E 00 00.
        val h = ByteArray(FirmwarePackage.HEADER_SIZE)
        fun u32(at: Int, v: Int) { for (i in 0..3) h[at + i] = (v shr (8 * i)).toByte() }
        "HBFW".toByteArray().copyInto(h)
        u32(4, 1)
        u32(8, image.size)
        u32(12, FirmwarePackage.crc32(image))
        u32(32, FirmwarePackage.TARGET_BASE.toInt())
        version.toByteArray().copyInto(h, 16)
        hardwareId.toByteArray().copyInto(h, 36)
        // The header CRC covers bytes 0..251, so it is written after every other field.
        u32(252, FirmwarePackage.crc32(h.copyOf(252)))
        return h + image
    }

    private companion object {
        const val ID = "HUB-0001"
        /** The stand-in's own loopback address, beside the app's 127.0.0.1 on the same UDP port. */
        const val HUB_HOST = "127.0.0.2"
    }
}
