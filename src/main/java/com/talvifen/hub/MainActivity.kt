/*
 * Builds the hub's core objects once in onCreate and publishes them through Compose state holders
 * for the UI. It also launches the watcher coroutines on the lifecycle scope. Network devices
 * arrive through UdpDiscovery on port 5001 and TcpServerTransport on port 5000, and both feed a
 * single DeviceTransport. USB devices arrive through scanUsb, which runs at start, on a timer, on
 * every USB broadcast and on each device-list signal; it attaches at most one serial port at a
 * time. onDestroy unregisters the receiver, saves the schedule, then shuts the parts down.
 */
package com.talvifen.hub

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.automation.Executor
import com.talvifen.hub.core.logging.CsvLogRecorder
import com.talvifen.hub.core.scheduler.Scheduler
import com.talvifen.hub.core.timeline.TimelineEngine
import com.talvifen.hub.transport.DeviceTransport
import com.talvifen.hub.transport.Ipv4Interface
import com.talvifen.hub.transport.SerialScan
import com.talvifen.hub.transport.SerialTransport
import com.talvifen.hub.transport.SerialTransportPort
import com.talvifen.hub.transport.TcpFraming
import com.talvifen.hub.transport.TcpServerTransport
import com.talvifen.hub.transport.UdpDiscovery
import com.talvifen.hub.transport.UsbPermissionGate
import com.talvifen.hub.transport.wireCommands
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.design.HubTheme
import com.talvifen.hub.ui.screens.log.AndroidSafFactory
import com.talvifen.hub.ui.screens.log.LogWorkspaceState
import com.talvifen.hub.ui.screens.log.SharedPreferencesLogStore
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The app's start: creates the hub store, the transports and the device link, starts the watchers
 * and shows [MainLocalizedContent]. Everything it starts stops when it is destroyed.
 */
class MainActivity : ComponentActivity() {
    /**
     * These start null and are filled near the end of onCreate, so composables reading them must
     * cope with null until then.
     */
    val tagsState = mutableStateOf<TagDatabase?>(null)
    val devicesState = mutableStateOf<DeviceManager?>(null)
    val bufferState = mutableStateOf<SampleBuffer?>(null)
    val timelineEngineState = mutableStateOf<TimelineEngine?>(null)
    val schedulerState = mutableStateOf<Scheduler?>(null)
    val executorState = mutableStateOf<Executor?>(null)
    val recorderState = mutableStateOf<CsvLogRecorder?>(null)
    val logStateState = mutableStateOf<LogWorkspaceState?>(null)
    val activeIdState = mutableStateOf<String?>(null)
    val languageState = mutableStateOf(AppLanguage.ZH)
    /** 50 Hz is the device's default (register 256). */
    val sampleRateState = mutableStateOf(50)

    /**
     * Every watcher launched on this scope is cancelled with the activity's lifecycle.
     */
    val scope: CoroutineScope get() = lifecycleScope
    val prefs: SharedPreferences by lazy { getSharedPreferences("hub", MODE_PRIVATE) }

    /**
     * Set once in onCreate; scanUsb stops without attaching while it is still null.
     */
    var deviceTransport: DeviceTransport? = null
        private set
    var tcpServer: TcpServerTransport? = null
        private set
    var discovery: UdpDiscovery? = null
        private set

    private lateinit var usbManager: UsbManager
    private lateinit var serial: SerialTransport
    private val permissionGate = UsbPermissionGate()

    /**
     * A permission result is reported to the gate by device name, and a detach closes the serial
     * port so a later scan can reopen it. Every broadcast, attach included, ends in a rescan.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            if (intent.action == ACTION_USB_PERMISSION && device != null) {
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                permissionGate.onResult(device.deviceName, granted)
            }
            if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) serial.close()
            scanUsb()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tags = TagDatabase()
        val devices = DeviceManager()
        val buffer = SampleBuffer()
        val scheduler = Scheduler(tags)
        // The path is set before restoreFromDisk so the restore reads schedule.json.
        scheduler.setPersistencePath(File(filesDir, "schedule.json").path)
        scheduler.restoreFromDisk()
        scheduler.start()
        val executor = Executor(tags)
        val recorder = CsvLogRecorder(tags, devices)
        // The default save folder, under the app's files; a picked document tree replaces it.
        recorder.saveDirectory = File(filesDir, "logs").path
        val logState = LogWorkspaceState(
            recorder, devices,
            preferences = SharedPreferencesLogStore(prefs),
            saf = AndroidSafFactory(this),
        )
        logState.attach(scope)

        // A discovery_host setting names the one host that probes go to (e.g. the loopback
        // address in runs on this machine); otherwise every interface's broadcast is probed.
        val host = prefs.getString("discovery_host", null)
        // With discovery_host set, the interface list is one entry named "lo" on the loopback
        // address with prefix 8, carrying the configured host as its last field.
        val udp = if (host == null) UdpDiscovery(5001) else UdpDiscovery(5001) {
            listOf(Ipv4Interface("lo", InetAddress.getByName("127.0.0.1") as Inet4Address, 8,
                InetAddress.getByName(host) as Inet4Address))
        }
        udp.start()
        discovery = udp
        // Framing comes from the tcp_framing preference; an absent value becomes "rtu".
        val server = TcpServerTransport(5000, TcpFraming.fromPreference(prefs.getString("tcp_framing", "rtu")))
        tcpServer = server
        // The UDP discovery is passed in so discovered devices can be told to connect back to the
        // TCP server, whose default port (5000) matches.
        val transport = DeviceTransport(tags, devices, buffer, udp, scope)
        deviceTransport = transport

        tagsState.value = tags
        devicesState.value = devices
        bufferState.value = buffer
        timelineEngineState.value = TimelineEngine(tags)
        schedulerState.value = scheduler
        executorState.value = executor
        recorderState.value = recorder
        logStateState.value = logState

        scope.wireCommands(Dispatchers.IO, transport)
        // This watcher runs on the lifecycle scope's main dispatcher; the others below run on IO.
        scope.launch { ActiveIdWatcher(transport, this@MainActivity, executor)() }
        scope.launch(Dispatchers.IO) { DeviceDiscoveryWatcher(udp, transport)() }
        scope.launch(Dispatchers.IO) { FirmwareRequestWatcher(devices, transport)() }
        scope.launch(Dispatchers.IO) { TcpConnectionWatcher(server, transport)() }
        scope.launch(Dispatchers.IO) { SampleRateSync(transport, this@MainActivity)() }
        // DeviceManager.scan() only signals; the enumeration is done here: USB and a network probe.
        scope.launch {
            devices.deviceListChanged.collect {
                scanUsb()
                // The probe runs in its own IO child, so collection continues while the broadcast
                // is in flight.
                launch(Dispatchers.IO) { udp.broadcast() }
            }
        }

        usbManager = getSystemService(USB_SERVICE) as UsbManager
        serial = SerialTransport(usbManager)
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        scope.launch {
            val started = SystemClock.elapsedRealtime()
            while (isActive) {
                scanUsb()
                // The wait is derived from the time since this loop began.
                delay(SerialScan.rescanIntervalMs(SystemClock.elapsedRealtime() - started))
            }
        }

        // The UI is set after all state holders are filled.
        setContent { HubTheme { MainLocalizedContent(this)() } }
    }

    /** Opens the first supported USB device with permission (asking for it once per device). */
    private fun scanUsb() {
        // Only one serial port is open at a time; while it is open, no scan runs.
        if (serial.isOpen()) return
        val found = usbManager.deviceList.values.filter { SerialTransport.isSupported(it) }
        // The gate receives the names of the supported devices present right now.
        permissionGate.retain(found.map { it.deviceName }.toSet())
        for (device in found) {
            if (usbManager.hasPermission(device)) {
                // If opening fails, the next supported device is tried.
                if (!serial.open(device)) continue
                val port = SerialTransportPort(serial)
                val transport = deviceTransport ?: return
                scope.launch(Dispatchers.IO) {
                    UsbApprovalAttach(transport, port)()
                    // Attaching failed or the session ended (a stall): the port is closed, so the
                    // rescan opens and attaches it again.
                    transport.awaitUsbSessionEnd()
                    port.close()
                    serial.close()
                }
                // At most one device is opened per scan.
                return
            }
            // The gate decides whether a request may start, so a pending request is not repeated
            // on every scan.
            if (permissionGate.beginRequest(device.deviceName)) {
                val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
                usbManager.requestPermission(device,
                    PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE))
            }
        }
    }

    /**
     * The local buffer takes the new rate before updateSampleRate runs.
     */
    suspend fun applySampleRate(hz: Int) {
        bufferState.value?.setSampleRateHz(hz)
        updateSampleRate(this, hz)
    }

    fun toggleLanguage() {
        // Any value other than ZH switches to ZH.
        languageState.value = if (languageState.value == AppLanguage.ZH) AppLanguage.EN else AppLanguage.ZH
    }

    fun startFirmwareFromUri(id: String, uri: String?) {
        // The upload runs on IO in the lifecycle scope, so destroying the activity cancels it.
        scope.launch(Dispatchers.IO) { FirmwareFromUriUpload(uri, this@MainActivity, id)() }
    }

    override fun onDestroy() {
        // Unregistering first stops broadcasts from starting scans during teardown.
        unregisterReceiver(usbReceiver)
        // shutdown cancels a pending save, so the last changes are written first.
        schedulerState.value?.saveNow()
        schedulerState.value?.shutdown()
        executorState.value?.shutdown()
        timelineEngineState.value?.shutdown()
        // The transport cancels its polling and closes its links before the device list, server
        // and discovery close.
        deviceTransport?.close()
        devicesState.value?.close()
        tcpServer?.close()
        discovery?.close()
        serial.close()
        super.onDestroy()
    }

    private companion object {
        /**
         * Must match both the intent built in scanUsb and the receiver's filter.
         */
        const val ACTION_USB_PERMISSION = "com.talvifen.hub.USB_PERMISSION"
    }
}
