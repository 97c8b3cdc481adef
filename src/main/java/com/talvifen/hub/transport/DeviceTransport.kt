package com.talvifen.hub.transport

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.FirmwarePackage
import com.talvifen.hub.core.Measurement
import com.talvifen.hub.core.RealTimeClock
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.SystemMonotonicClock
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.integrateEnergyStepMah
import com.talvifen.hub.core.modbus.TalvifenModbus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The one path to the devices: a [ModbusMaster] session per attached device (USB over [RtuLink],
 * network over [TcpConnection]) that polls measurements into [tags]/[buffer] and carries every
 * write, command, Wi-Fi and firmware exchange. Device id = the serial number the device reports.
 */
class DeviceTransport(
    val tags: TagDatabase,
    val devices: DeviceManager,
    private val buffer: SampleBuffer,
    private val discovery: DiscoveryTransport?,
    private val scope: CoroutineScope,
    private val tcpPort: Int = 5000,
) {
    private class Session(val id: String, val link: ModbusLink, val master: ModbusMaster, val usb: Boolean, val channels: Int) {
        var job: Job? = null
        var lastEvent = -1
        val gate = Mutex()
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val wifiCache = ConcurrentHashMap<String, WifiSettings>()
    private val upgrading = ConcurrentHashMap.newKeySet<String>()
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    private val energyClocks = ConcurrentHashMap<Pair<String, String>, RealTimeClock>()
    /** Devices whose config coils (defaults included) have been read back. */
    private val readBack = ConcurrentHashMap.newKeySet<String>()
    /** Per device, channel and switch (true = power): the [TagDatabase.switchState] sequence that the last write carried. */
    private val writtenSwitches = ConcurrentHashMap<Triple<String, String, Boolean>, Long>()
    private val monotonic = SystemMonotonicClock()
    @Volatile private var sampleRate = 50

    private val _activeId = MutableStateFlow<String?>(null)
    val activeIdChanged: StateFlow<String?> = _activeId.asStateFlow()
    private val _deviceEvents = MutableSharedFlow<DeviceEvent>(extraBufferCapacity = 64)
    val deviceEvents: SharedFlow<DeviceEvent> = _deviceEvents.asSharedFlow()
    private val _writeFailures = MutableSharedFlow<WriteFailure>(extraBufferCapacity = 64)
    val writeFailures: SharedFlow<WriteFailure> = _writeFailures.asSharedFlow()
    private val _transportFault = MutableStateFlow<String?>(null)
    val transportFault: StateFlow<String?> = _transportFault.asStateFlow()
    private val _wifiSettingsRead = MutableSharedFlow<Pair<String, WifiSettings>>(extraBufferCapacity = 16)
    val wifiSettingsRead: SharedFlow<Pair<String, WifiSettings>> = _wifiSettingsRead.asSharedFlow()
    private val _wifiSaveResults = MutableSharedFlow<WifiSaveResult>(extraBufferCapacity = 16)
    val wifiSaveResults: SharedFlow<WifiSaveResult> = _wifiSaveResults.asSharedFlow()
    private val _firmwareEvents = MutableSharedFlow<FirmwareUpgradeEvent>(extraBufferCapacity = 64)
    val firmwareEvents: SharedFlow<FirmwareUpgradeEvent> = _firmwareEvents.asSharedFlow()

    // ---- attach ----

    /** A USB CDC link whose permission was granted; throws when the device does not identify. */
    suspend fun attachUsb(link: ModbusLink) { attach(link, usb = true) }

    /** Returns once no USB session polls any more (at once when there is none). */
    suspend fun awaitUsbSessionEnd() { sessions.values.firstOrNull { it.usb }?.job?.join() }

    /** A device that connected to the TCP server; a link that does not identify is closed. */
    suspend fun onNetworkConnected(conn: TcpConnection) {
        try {
            val id = attach(conn, usb = false)
            devices.updateNetworkEndpoint(id, conn.remoteHost)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { conn.close() }
    }

    /** Registers a device answering the discovery probe and tells it to connect to this TCP server. */
    suspend fun onDeviceDiscovered(identity: DiscoveredIdentity) {
        val id = identity.serialNumber
        if (sessions.containsKey(id)) return
        val known = Device(
            id, "HBP_USB2_${identity.channelCount}CH", id, identity.firmwareVersion, identity.hardwareVersion,
            channelCount = identity.channelCount, online = false, networkEndpoint = identity.host,
        )
        if (!devices.registerDiscoveredDevice(known)) devices.updateNetworkEndpoint(id, identity.host)
        val d = discovery ?: return
        val local = identity.localHost.ifEmpty { d.routeAddressTo(identity.host, identity.port) ?: d.advertisedHost() ?: return }
        withContext(Dispatchers.IO) { d.attach(identity.host, identity.port, local, tcpPort) }
    }

    private fun deviceOf(ident: Identity, usb: Boolean) = Device(
        ident.serialNumber, ident.model, ident.serialNumber, ident.firmwareVersion, ident.hardwareVersion,
        supportsMeasurement = true, supportsDataLine = true, channelCount = ident.channelCount,
        voltageRange = ident.voltageRange, currentRange = ident.currentRange, isCdc = usb,
    )

    private suspend fun attach(link: ModbusLink, usb: Boolean): String {
        val master = ModbusMaster(link)
        val ident = master.readIdentity() ?: throw ModbusException(TalvifenModbus.EX_ILLEGAL_DATA_VALUE)
        val id = ident.serialNumber
        if (!devices.registerDevice(deviceOf(ident, usb))) {
            devices.setDeviceOnline(id, true)
            devices.refreshDeviceIdentity(deviceOf(ident, usb))
        }
        if (tags.channels(id).size != ident.channelCount) {
            tags.setChannels(id, (1..ident.channelCount).map { Channel("CH$it") })
        } else tags.setDeviceOnline(id, true)
        val s = Session(id, link, master, usb, ident.channelCount)
        sessions.put(id, s)?.let { old -> old.job?.cancel(); old.link.close() }
        _transportFault.value = null
        if (usb || _activeId.value == null) _activeId.value = id
        runCatching { master.setSampleRate(sampleRate) }
        runCatching { readConfig(s) }
        s.job = scope.launch(Dispatchers.IO) { pollLoop(s) }
        return id
    }

    /** Polls at the sample rate until the link fails, then marks the device offline. */
    private suspend fun pollLoop(s: Session) {
        while (true) {
            // Under the session gate, so no coil write lands between a poll and its application.
            try {
                s.gate.withLock { applyPoll(s, s.master.poll(s.channels)) }
            } catch (e: ModbusException) {
            } catch (e: CancellationException) { throw e } catch (e: Exception) { break }
            delay(1000L / sampleRate.coerceAtLeast(1))
        }
        if (sessions.remove(s.id, s)) {
            devices.setDeviceOnline(s.id, false)
            tags.setDeviceOnline(s.id, false)
            _transportFault.value = if (s.usb) "串口无响应（可能被系统卡住），恢复后会自动重连" else "网络设备连接断开：${s.id}"
            s.link.close()
        }
    }

    private fun applyPoll(s: Session, r: ModbusMaster.PollResult) {
        r.channels.forEachIndexed { i, (v, a, tick) ->
            val ch = "CH${i + 1}"
            val energy = tags.measurement(s.id, ch, "energy") + integrateEnergyStepMah(a, energyClock(s.id, ch, false), 5.0)
            tags.setMeasurement(s.id, ch, Measurement(v, a, v * a, energy))
            buffer.push(s.id, ch, tick, v, a)
            r.mirror?.let { if (!switchPending(s.id, ch)) tags.applyChannelPowerState(s.id, ch, it.powerOn(i), it.dataLineOn(i)) }
        }
        r.mirror?.let {
            if (s.lastEvent >= 0 && it.eventCounter != s.lastEvent) _deviceEvents.tryEmit(DeviceEvent(s.id, it.eventCode, it.errorFlags))
            s.lastEvent = it.eventCounter
        }
    }

    /** A power or data-line change that no write has carried yet: a poll read before it must not undo it. */
    private fun switchPending(id: String, ch: String) =
        listOf(true, false).any { tags.switchState(id, ch, it).second != (writtenSwitches[Triple(id, ch, it)] ?: 0L) }

    /** Seconds since the channel's last energy step; [reset] restarts the integration clock. */
    fun energyClock(deviceId: String, channelId: String, reset: Boolean): Double {
        val clock = energyClocks.getOrPut(deviceId to channelId) { RealTimeClock(monotonic) }
        synchronized(clock) {
            if (reset) clock.reset()
            return clock.sinceLast()
        }
    }

    // ---- writes ----

    /** Runs [block] on the device's session; any failure is reported on [writeFailures]. */
    private suspend fun write(deviceId: String, channelId: String?, kind: WriteKind, on: Boolean, block: suspend (ModbusMaster) -> Unit) {
        val s = sessions[deviceId]
        val reason = if (s == null) WriteFailureReason.NoSession else try {
            s.gate.withLock { block(s.master) }
            return
        } catch (e: ModbusTimeoutException) {
            WriteFailureReason.Timeout
        } catch (e: CancellationException) { throw e } catch (e: Exception) { WriteFailureReason.Exception }
        _writeFailures.tryEmit(WriteFailure(deviceId, channelId, kind, on, reason))
    }

    internal suspend fun writeCoil(deviceId: String, channelId: String, kind: WriteKind, on: Boolean, coil: (Int) -> Int) =
        write(deviceId, channelId, kind, on) { it.writeSingleCoil(coil(channelId.removePrefix("CH").toInt() - 1), on) }

    /**
     * A power ([power]) or data-line write: sends the channel's state as it is now, which covers
     * every change before it, then records that change's sequence, also when the write failed, so
     * that polls show the hub's own state again.
     */
    internal suspend fun writeSwitch(deviceId: String, channelId: String, power: Boolean) {
        val (on, seq) = tags.switchState(deviceId, channelId, power)
        if (power) writeCoil(deviceId, channelId, WriteKind.Power, on, TalvifenModbus::coilPower)
        else writeCoil(deviceId, channelId, WriteKind.DataLine, on, TalvifenModbus::coilData)
        writtenSwitches[Triple(deviceId, channelId, power)] = seq
    }

    suspend fun setSampleRate(hz: Int) {
        sampleRate = hz
        buffer.setSampleRateHz(hz)
        for (id in sessions.keys) write(id, null, WriteKind.SampleRate, true) { it.setSampleRate(hz) }
    }

    /** Writes the name, address and feature coils that [DeviceManager.updateDevice] stored for [deviceId]. */
    suspend fun writeDeviceSettings(deviceId: String) {
        val d = devices.deviceById(deviceId) ?: return
        tags.setInterlockEnabled(deviceId, d.interlockEnabled)
        write(deviceId, null, WriteKind.Settings, true) {
            it.writeMultipleRegisters(TalvifenModbus.REG_NAME, TalvifenModbus.packAscii(d.name, TalvifenModbus.NAME_REGS * 2))
            it.writeMultipleRegisters(TalvifenModbus.REG_ADDRESS, TalvifenModbus.packAscii(d.address, TalvifenModbus.ADDRESS_REGS * 2))
            it.writeMultipleCoils(TalvifenModbus.COIL_INTERLOCK, booleanArrayOf(d.interlockEnabled, d.keyLockEnabled, d.powerSaveEnabled))
        }
    }

    /** "locate" or "factoryReset": command register, then the status register until it leaves pending. */
    suspend fun sendCommand(deviceId: String, command: String) {
        val m = sessions[deviceId]?.master ?: return devices.handleCommandAck(deviceId, command, false, "设备会话不存在")
        val code = if (command == "factoryReset") TalvifenModbus.CMD_FACTORY_RESET else TalvifenModbus.CMD_LOCATE
        val (ok, message) = try {
            m.writeSingleRegister(TalvifenModbus.REG_COMMAND_CODE, code)
            val status = withTimeoutOrNull(3_000) {
                var st: Int
                while (true) {
                    st = m.readRegisters(TalvifenModbus.REG_COMMAND_STATUS, 1)[0]
                    if (st != TalvifenModbus.CMD_STATUS_PENDING) break
                    delay(50)
                }
                st
            }
            when (status) {
                null -> false to "命令超时"
                TalvifenModbus.CMD_STATUS_OK -> true to ""
                else -> false to "设备返回失败"
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { false to (e.message ?: "") }
        devices.handleCommandAck(deviceId, command, ok, message)
    }

    suspend fun selectDevice(id: String) { _activeId.value = id }

    // ---- device config ----

    private suspend fun readConfig(s: Session) {
        val name = TalvifenModbus.unpackAscii(s.master.readRegisters(TalvifenModbus.REG_NAME, TalvifenModbus.NAME_REGS), TalvifenModbus.NAME_REGS * 2)
        val address = TalvifenModbus.unpackAscii(s.master.readRegisters(TalvifenModbus.REG_ADDRESS, TalvifenModbus.ADDRESS_REGS), TalvifenModbus.ADDRESS_REGS * 2)
        // Coils 256..274: interlock, key lock, power save, then default power 0..7 and default data 0..7.
        val c = s.master.readCoils(TalvifenModbus.COIL_INTERLOCK, 19)
        devices.applyDeviceConfig(s.id, name, address, c[0], c[1], c[2])
        tags.setInterlockEnabled(s.id, c[0])
        for (i in 0 until s.channels) tags.applyChannelDefaults(s.id, "CH${i + 1}", c[3 + i], c[11 + i])
        readBack.add(s.id)
    }

    fun rereadDeviceConfig(id: String) {
        val s = sessions[id] ?: return
        scope.launch(Dispatchers.IO) { runCatching { readConfig(s) } }
    }

    fun isDefaultPowerReadBack(id: String, ch: String): Boolean = id in readBack

    // ---- Wi-Fi ----

    suspend fun refreshWifiSettings(id: String): WifiSettings? {
        val m = sessions[id]?.master ?: return null
        val w = try { m.readWifiSettings() } catch (e: CancellationException) { throw e } catch (e: Exception) { return null }
        wifiCache[id] = w
        _wifiSettingsRead.tryEmit(id to w)
        return w
    }

    fun cachedWifiSettings(id: String): WifiSettings? = wifiCache[id]

    suspend fun setWifiSettings(id: String, ssid: String, pass: String, write: Boolean) {
        val m = sessions[id]?.master ?: return run { _wifiSaveResults.tryEmit(WifiSaveResult(id, false, "设备会话不存在")) }
        try {
            val w = m.writeWifiSettings(ssid, pass, write)
            wifiCache[id] = w
            _wifiSettingsRead.tryEmit(id to w)
            _wifiSaveResults.tryEmit(WifiSaveResult(id, true))
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            _wifiSaveResults.tryEmit(WifiSaveResult(id, false, e.message ?: ""))
        }
    }

    // ---- firmware ----

    fun isUpgrading(id: String): Boolean = id in upgrading

    /** Takes effect between two data blocks, so no transaction is cut off halfway. */
    fun cancelFirmwareUpgrade(id: String) { if (id in upgrading) cancelled.add(id) }

    /** Uploads [pkg] over the firmware registers and returns when the upgrade has ended. */
    suspend fun startFirmwareUpgrade(id: String, pkg: FirmwarePackage) {
        val m = sessions[id]?.master ?: return finish(id, false, "设备会话不存在")
        if (!upgrading.add(id)) return finish(id, false, "已有固件升级进行中")
        cancelled.remove(id)
        try {
            withContext(Dispatchers.IO) { upload(id, m, pkg) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            runCatching { m.writeSingleRegister(TalvifenModbus.REG_FW_COMMAND, TalvifenModbus.FW_CMD_ABORT) }
            finish(id, false, if (e is ModbusTimeoutException) "固件升级请求超时" else e.message ?: "")
        } finally {
            upgrading.remove(id)
        }
    }

    private fun finish(id: String, ok: Boolean, message: String = "") {
        _firmwareEvents.tryEmit(FirmwareUpgradeEvent.Finished(id, ok, message))
    }

    private suspend fun upload(id: String, m: ModbusMaster, pkg: FirmwarePackage) {
        val img = pkg.image
        // Size, CRC and version sit back to back from 0x381.
        m.writeMultipleRegisters(
            TalvifenModbus.REG_FW_IMAGE_SIZE,
            TalvifenModbus.u32Words(pkg.imageLength) + TalvifenModbus.u32Words(pkg.imageCrc) +
                TalvifenModbus.packAscii(pkg.version, TalvifenModbus.FW_VERSION_REGS * 2),
        )
        m.writeSingleRegister(TalvifenModbus.REG_FW_COMMAND, TalvifenModbus.FW_CMD_BEGIN)
        var off = 0
        while (off < img.size) {
            if (cancelled.remove(id)) {
                m.writeSingleRegister(TalvifenModbus.REG_FW_COMMAND, TalvifenModbus.FW_CMD_ABORT)
                return finish(id, false, "固件升级已取消")
            }
            val n = minOf(TalvifenModbus.FW_CHUNK_BYTES, img.size - off)
            val chunk = img.copyOfRange(off, off + n).copyOf(n + n % 2)
            // One write: offset (0x300..0x301) then the data registers from 0x302.
            m.writeMultipleRegisters(TalvifenModbus.REG_FW_OFFSET, TalvifenModbus.u32Words(off.toLong()) + IntArray(chunk.size / 2) { TalvifenModbus.u16be(chunk, it * 2) })
            off += n
            _firmwareEvents.tryEmit(FirmwareUpgradeEvent.Progress(id, off.toLong(), img.size.toLong()))
        }
        m.writeSingleRegister(TalvifenModbus.REG_FW_COMMAND, TalvifenModbus.FW_CMD_COMMIT)
        val state = withTimeoutOrNull(10_000) {
            var st: Int
            while (true) {
                st = m.readRegisters(TalvifenModbus.REG_FW_STATE, 1)[0]
                if (st == TalvifenModbus.FW_STATE_READY || st == TalvifenModbus.FW_STATE_ERROR) break
                delay(100)
            }
            st
        } ?: return finish(id, false, "固件升级请求超时")
        if (state != TalvifenModbus.FW_STATE_READY) return finish(id, false, "升级过程中设备校验失败")
        _firmwareEvents.tryEmit(FirmwareUpgradeEvent.AwaitingReconnect(id))
        // The device restarts into the new image; its session (the same or a new one) reports the version.
        val ident = withTimeoutOrNull(30_000) {
            var found: Identity? = null
            while (found == null) {
                found = runCatching { sessions[id]?.master?.readIdentity() }.getOrNull()
                if (found == null) delay(500)
            }
            found
        }
        if (ident != null) devices.refreshDeviceIdentity(deviceOf(ident, sessions[id]?.usb ?: true))
        val ok = ident?.firmwareVersion == pkg.version
        _firmwareEvents.tryEmit(FirmwareUpgradeEvent.Confirmed(id, ok, ident?.firmwareVersion ?: "", pkg.version))
        finish(id, ok)
    }

    /** Stops every session's polling and closes its link. */
    fun close() {
        for (s in sessions.values) { s.job?.cancel(); s.link.close() }
        sessions.clear()
    }
}

/** Power writes: [TagDatabase.powerChanged] → power coil of the channel. */
internal suspend fun forwardPowerWrites(transport: DeviceTransport) {
    transport.tags.powerChanged.collect { transport.writeSwitch(it.deviceId, it.channelId, power = true) }
}

/** Data-line writes: [TagDatabase.dataLineChanged] → data coil of the channel. */
internal suspend fun forwardDataLineWrites(transport: DeviceTransport) {
    transport.tags.dataLineChanged.collect { transport.writeSwitch(it.deviceId, it.channelId, power = false) }
}

/** Default power: [TagDatabase.defaultPowerChanged] → default-power coil of the channel. */
internal suspend fun forwardDefaultPowerWrites(transport: DeviceTransport) {
    transport.tags.defaultPowerChanged.collect { transport.writeCoil(it.deviceId, it.channelId, WriteKind.DefaultPower, it.on, TalvifenModbus::coilDefaultPower) }
}

/** Default data: [TagDatabase.defaultDataChanged] → default-data coil of the channel. */
internal suspend fun forwardDefaultDataWrites(transport: DeviceTransport) {
    transport.tags.defaultDataChanged.collect { transport.writeCoil(it.deviceId, it.channelId, WriteKind.DefaultData, it.on, TalvifenModbus::coilDefaultData) }
}
