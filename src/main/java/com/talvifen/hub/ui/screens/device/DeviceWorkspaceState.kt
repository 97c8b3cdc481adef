package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.transport.DeviceEvent
import com.talvifen.hub.transport.FirmwareUpgradeEvent
import com.talvifen.hub.transport.WifiSaveResult
import com.talvifen.hub.transport.WifiSettings
import com.talvifen.hub.transport.WriteFailure
import com.talvifen.hub.transport.WriteKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A shared device workspace: the single source of truth for one device's control
 * surface — device settings, channel defaults, locate blink, WiFi settings, firmware
 * upgrade and factory-reset progress. Transport-specific inputs arrive through the
 * optional collaborator hooks below.
 */
class DeviceWorkspaceState(
    internal val devices: DeviceManager,
    internal val tags: TagDatabase,
    val activeId: String,
    /** Transport-level device events (code, error flags). */
    private val deviceEvents: SharedFlow<DeviceEvent>? = null,
    /** Write-failure stream. */
    private val writeFailures: SharedFlow<WriteFailure>? = null,
    /** WiFi settings read from a device, keyed by device id. */
    private val wifiSettingsRead: SharedFlow<Pair<String, WifiSettings>>? = null,
    /** WiFi-save outcome stream. */
    private val wifiSaveResults: SharedFlow<WifiSaveResult>? = null,
    /** Firmware-upgrade progress/completion stream. */
    private val firmwareEvents: SharedFlow<FirmwareUpgradeEvent>? = null,
    private val onSaveWifi: (suspend (deviceId: String, ssid: String, password: String, writePassword: Boolean) -> Unit)? = null,
    private val onStartFirmware: ((deviceId: String, uri: String) -> Unit)? = null,
    private val onCancelFirmware: ((deviceId: String) -> Unit)? = null,
    /** True when an upgrade is still running for the device. */
    private val isUpgrading: ((deviceId: String) -> Boolean)? = null,
    /** One-shot WiFi settings read for a freshly attached workspace. */
    private val loadWifiSettings: (suspend (deviceId: String) -> WifiSettings?)? = null,
    /** True once a channel's defaults have been read back from the device. */
    private val isDefaultsReadBackFn: ((deviceId: String, channelId: String) -> Boolean)? = null,
    /** Re-issue the full config read. */
    private val onRereadConfig: ((deviceId: String) -> Unit)? = null,
) {
    /**
     * Seeded synchronously so every flow has a value before attach(); the collectors keep them
     * current afterwards.
     */
    private val _device = MutableStateFlow(devices.deviceById(activeId))
    val device: StateFlow<Device?> = _device.asStateFlow()

    /** Live device roster. */
    private val _deviceList = MutableStateFlow(devices.devices())
    val deviceList: StateFlow<List<Device>> = _deviceList.asStateFlow()

    private val _channels = MutableStateFlow(snapshotChannels())
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    internal val _locateBlinking = MutableStateFlow(devices.isLocateBlinking(activeId))
    val locateBlinking: StateFlow<Boolean> = _locateBlinking.asStateFlow()

    /**
     * With replay 0, events emitted while nothing collects are dropped. With a collector present,
     * up to 64 events buffer before tryEmit starts returning false and dropping them.
     */
    private val _events = MutableSharedFlow<DeviceWorkspaceEvent>(replay = 0, extraBufferCapacity = 64)
    val events: SharedFlow<DeviceWorkspaceEvent> = _events.asSharedFlow()

    // Factory-reset progress; cleared by timeout OR by the next manager / transport
    // event (see onManagerEvent / onTransportEvent). The token lets a stale timer
    // detect it was superseded.
    private val _progress = MutableStateFlow<WorkspaceProgress?>(null)
    internal val progress: StateFlow<WorkspaceProgress?> = _progress.asStateFlow()
    private var progressJob: Job? = null
    private var progressToken = 0L

    // ── WiFi settings block ────────────────────────────────────────────────────────
    // The latest settings read from the device. Null until one arrives.
    internal val _wifiSettings = MutableStateFlow<WifiSettings?>(null)
    val wifiSettings: StateFlow<WifiSettings?> = _wifiSettings.asStateFlow()

    internal val _wifiSaving = MutableStateFlow(false)
    val wifiSaving: StateFlow<Boolean> = _wifiSaving.asStateFlow()

    // True once WiFi settings have been read from the device; without it Save needs a
    // non-blank SSID.
    @Volatile
    internal var wifiLoaded = false

    // True while the user is editing the form — a fresh snapshot must not clobber it.
    internal var wifiEditing = false

    private var progressScope: CoroutineScope? = null
    private var attachedJob: Job? = null

    // ── Firmware upgrade ──────────────────────────────────────────────────────────────

    private val _firmware = MutableStateFlow<FirmwareUiState?>(null)
    internal val firmware: StateFlow<FirmwareUiState?> = _firmware.asStateFlow()
    private var firmwareClearJob: Job? = null

    init {
        // An upgrade still running for this device: restore the running phase.
        if (isUpgrading?.invoke(activeId) == true) {
            _firmware.value = FirmwareUiState(FirmwarePhase.Running)
        }
    }

    /**
     * Launch [run] in the caller-provided [scope]. Attaching again cancels the prior run
     * first, so collectors are never duplicated; [detach] cancels it.
     */
    fun attach(scope: CoroutineScope): Job {
        // Cancelling does not wait for the old run to finish; it only requests cancellation.
        attachedJob?.cancel()
        return scope.launch {
            run()
        }.also { attachedJob = it }
    }

    /**
     * Collect every upstream flow until cancelled. Timers launched into this scope are
     * cancelled when it ends.
     */
    suspend fun run() {
        // Every collector is a child of this scope, so cancelling run() tears all of them down
        // together.
        coroutineScope {
            // Exposed so timers and WiFi saves launch into this run's scope and end with it. It is
            // null whenever run() is not active.
            progressScope = this
            try {
                // Device roster, active device mirror and its channels.
                launch { watchDeviceListChanged() }
                // Device online / status changes of the active device.
                launch { collectDeviceOnlineChanged() }
                // Device config changes.
                launch { watchDeviceChanged() }
                // Channel changes (defaults).
                launch { collectDefaultsChanged() }
                // Channel online changes of the active device.
                launch { collectChannelOnlineChanged() }
                // Locate-blink mirror.
                launch { collectLocateBlinkChanged() }
                // Manager status messages of the active device.
                launch { collectDeviceEvents() }
                // The transport streams below are filtered by the active device as well.
                deviceEvents?.let { transportEvents ->
                    launch { collectTransportEvents(transportEvents) }
                }
                writeFailures?.let { failures ->
                    launch { collectWriteFailures(failures) }
                }
                wifiSettingsRead?.let { reads ->
                    // Correlate by activeId; a form being edited keeps its fields.
                    launch { collectWifiSettings(reads) }
                }
                loadWifiSettings?.let { load ->
                    // One-shot read-back on attach.
                    launch { loadWifiSettings(load) }
                }
                wifiSaveResults?.let { saves ->
                    launch { watchWifiSaveResults(saves) }
                }
                firmwareEvents?.let { fw ->
                    launch { watchFirmwareEvents(fw) }
                }
                // Keep the task alive — cancelling it is what tears every collector above down.
                awaitCancellation()
            } finally {
                // Covers both cancellation and any escaping error: the timer jobs were
                // launched into this scope and must not outlive it. A newer run's scope and
                // timers are left alone.
                if (progressScope === this) {
                    progressJob?.cancel()
                    firmwareClearJob?.cancel()
                    progressScope = null
                }
            }
        }
    }

    /**
     * Cancel the attached run. Safe to call repeatedly and when never attached.
     */
    fun detach() {
        attachedJob?.cancel()
        attachedJob = null
        // Leaving the workspace mid-blink stops the locate blink.
        if (devices.isLocateBlinking(activeId)) {
            // stopLocateBlink takes no id; this branch runs only when activeId is the blinking
            // device.
            devices.stopLocateBlink()
        }
    }

    fun refreshDevice() {
        _device.value = devices.deviceById(activeId)
        _deviceList.value = devices.devices()
    }

    fun refreshChannels() {
        _channels.value = snapshotChannels()
    }

    /**
     * Whether [channelId]'s defaults have been read back from the device. A channel that
     * has not been read back must not show a defaulted value. True when no check is wired.
     */
    fun isDefaultsReadBack(channelId: String): Boolean {
        // No check wired means every channel counts as read back.
        val check = isDefaultsReadBackFn ?: return true
        return check(activeId, channelId)
    }

    /** Re-issue the full config read. */
    fun rereadConfig() {
        onRereadConfig?.invoke(activeId)
    }

    /** Build a fresh list of never-aliased copies for the UI. */
    private fun snapshotChannels(): List<Channel> =
        tags.channels(activeId).map { it.copy() }

    // ── Channels: default-power / default-data toggles ────────────────────────────────

    /**
     * Toggle `Channel.defaultPower`. Applied locally right away; a reported write failure
     * rolls it back in [onWriteFailure].
     */
    fun setChannelDefaultPower(channelId: String, on: Boolean) {
        if (!canWrite()) return
        // The device-level check in canWrite runs first, then the channel-level check.
        if (!tags.isChannelOnline(activeId, channelId)) {
            emitText("通道离线，暂不可修改")
            return
        }
        // Optimistic local update. A failed write is rolled back through onWriteFailure.
        tags.setChannelDefaultPower(activeId, channelId, on)
        refreshChannels()
    }

    /**
     * Toggle a channel's default data. Applied locally right away; a reported write
     * failure rolls it back in [onWriteFailure].
     */
    fun setChannelDefaultData(channelId: String, on: Boolean) {
        if (!canWrite()) return
        if (!tags.isChannelOnline(activeId, channelId)) {
            emitText("通道离线，暂不可修改")
            return
        }
        tags.setChannelDefaultData(activeId, channelId, on)
        refreshChannels()
    }

    // ── Interlock / key-lock / power-save ─────────────────────────────────────────────

    fun setInterlock(on: Boolean) = applySetting { it.copy(interlockEnabled = on) }
    fun setKeyLock(on: Boolean) = applySetting { it.copy(keyLockEnabled = on) }
    fun setPowerSave(on: Boolean) = applySetting { it.copy(powerSaveEnabled = on) }

    /**
     * Snapshot the device's current settings before a write is issued. On a settings
     * write failure the toggles restore from this snapshot.
     */
    fun captureConfigSnapshot() {
        // applySetting overwrites this snapshot on its next call.
        configSnapshot = devices.deviceById(activeId)
    }

    /** The pre-write settings snapshot awaiting a write verdict. */
    private var configSnapshot: Device? = null

    private fun applySetting(transform: (Device) -> Device) {
        // An unknown device returns silently, while an offline one gets a prompt.
        val device = devices.deviceById(activeId) ?: return
        if (!device.online) {
            emitText("设备离线，写入失败")
            return
        }
        // Freeze the pre-write state BEFORE mutating, so a write failure rolls back to
        // exactly this.
        configSnapshot = device
        // Optimistic: the transformed device is stored before any write verdict arrives.
        devices.updateDevice(transform(device))
        refreshDevice()
    }

    // ── Locate blink ──────────────────────────────────────────────────────────────────

    /**
     * Start / stop the locate blink on the device.
     */
    fun toggleLocateBlink() {
        val device = devices.deviceById(activeId) ?: return
        if (!device.online) {
            emitText("设备离线，写入失败")
            return
        }
        // The blink state lives in [DeviceManager] (keyed by device), so repeat taps
        // toggle instead of stacking.
        if (devices.isLocateBlinking(activeId)) {
            // _locateBlinking is not set on this path; it follows devices.locateBlinkChanged inside
            // run().
            devices.stopLocateBlink()
            emitText(MSG_LOCATE_STOPPED)
        } else {
            devices.startLocateBlink(activeId)
            // Set right away so the state is correct before the roster collector reports it.
            _locateBlinking.value = devices.isLocateBlinking(activeId)
            emitText(MSG_LOCATE_STARTED)
        }
    }

    // ── WiFi settings ─────────────────────────────────────────────────────────────────

    /** Whether the WiFi form is being edited; a fresh snapshot does not replace it meanwhile. */
    fun setWifiEditing(editing: Boolean) { wifiEditing = editing }

    /**
     * Save WiFi settings. Only on an online CDC device; a device without the capability
     * shows a prompt INSTEAD of silently succeeding.
     */
    fun saveWifi(ssid: String, password: String, writePassword: Boolean) {
        val device = devices.deviceById(activeId) ?: return
        if (!device.online) {
            emitText("设备离线，写入失败")
            return
        }
        if (!device.isCdc) {
            emitText(MSG_WIFI_CDC_ONLY)
            return
        }
        // A fresh form has an empty SSID, so without a prior read an untouched save would
        // send an empty SSID and wipe a configured network.
        if (!wifiLoaded && ssid.isBlank()) {
            // Once settings have been read, a blank SSID is passed through unchanged.
            emitText(MSG_WIFI_NEED_INPUT)
            return
        }
        val saveFn = onSaveWifi
        if (saveFn == null) {
            emitText(MSG_WIFI_SAVE_FAILED)
            return
        }
        // Set before the scope check so a missing scope can reset it immediately below.
        _wifiSaving.value = true
        val scope = progressScope
        if (scope == null) {
            _wifiSaving.value = false
            emitText(MSG_WIFI_SAVE_FAILED)
            return
        }
        // The save is a child of run(), so detach cancels it. An exception from saveFn is caught
        // there and reported, so it cannot cancel run() and its collectors.
        scope.launch {
            // Clears the flag on success, failure or cancellation. The result stream at the
            // save-result collector may also clear it, and whichever comes first wins.
            saveWifiLambda(saveFn, ssid, password, writePassword)
        }
    }

    /**
     * Begin a firmware upgrade from the image at [uri]. Only on an online CDC device;
     * progress and result then arrive via [onFirmwareEvent].
     */
    fun startFirmwareUpgrade(uri: String) {
        val device = devices.deviceById(activeId) ?: return
        if (!device.online) {
            emitText("设备离线，写入失败")
            return
        }
        if (!device.isCdc) {
            emitText(MSG_FIRMWARE_CDC_ONLY)
            return
        }
        val startFn = onStartFirmware
        if (startFn == null) {
            emitText(MSG_FIRMWARE_UNAVAILABLE)
            return
        }
        // Stops a pending clear from an earlier terminal result, so it cannot wipe the new Running
        // state after its delay.
        firmwareClearJob?.cancel()
        // Pre-flight failures arrive as manager messages and end the running phase there.
        _firmware.value = FirmwareUiState(FirmwarePhase.Running)
        startFn(activeId, uri)
    }

    /**
     * Cancel an in-flight upgrade when the current state allows it.
     */
    fun cancelFirmwareUpgrade() {
        // A null state, or one that cannot be cancelled, makes this a no-op.
        if (_firmware.value?.canCancel != true) return
        onCancelFirmware?.invoke(activeId)
    }

    /**
     * Fold an upgrade event into the firmware state. Terminal results are cleared after
     * a short delay.
     */
    internal fun onFirmwareEvent(event: FirmwareUpgradeEvent) {
        when (event) {
            is FirmwareUpgradeEvent.Progress -> {
                // A progress event after a terminal result cancels that result's pending clear, so
                // the live progress stays visible.
                firmwareClearJob?.cancel()
                _firmware.value = FirmwareUiState(FirmwarePhase.Running, event.sent, event.total)
            }
            is FirmwareUpgradeEvent.AwaitingReconnect -> {
                firmwareClearJob?.cancel()
                _firmware.value = FirmwareUiState(
                    FirmwarePhase.AwaitingReconnect,
                    sent = 1,
                    total = 1,
                )
            }
            is FirmwareUpgradeEvent.Finished -> {
                // The terminal event that follows a version confirmation keeps the confirmed message.
                if (_firmware.value?.phase == FirmwarePhase.Confirmed) return
                _firmware.value =
                    FirmwareUiState(FirmwarePhase.Finished, message = event.message, ok = event.ok)
                scheduleFirmwareClear()
            }
            is FirmwareUpgradeEvent.Confirmed -> {
                // On a mismatch, surface BOTH versions so it's an honest report.
                val message = if (event.ok) {
                    "固件升级成功：版本 ${event.actualVersion}"
                } else {
                    // An empty reported version is replaced by placeholder text in the mismatch
                    // message.
                    val actual = event.actualVersion.ifEmpty { "未知" }
                    "固件升级未确认：设备版本 $actual，期望 ${event.expectedVersion}。请通过有线编程器恢复固件。"
                }
                _firmware.value = FirmwareUiState(FirmwarePhase.Confirmed, message = message, ok = event.ok)
                scheduleFirmwareClear()
            }
        }
    }

    private fun scheduleFirmwareClear() {
        firmwareClearJob?.cancel()
        // Without an active run no clear is scheduled, and the terminal state stays until the next
        // firmware event or start.
        firmwareClearJob = progressScope?.launch {
            // Uses the same 4 s window as the factory-reset progress.
            delay(PROGRESS_VISIBLE_MS)
            _firmware.value = null
        }
    }

    // ── Factory reset ─────────────────────────────────────────────────────────────────

    /**
     * Factory reset — issues the reset and shows a pending state until the next manager
     * or transport event, or a bounded timeout.
     */
    fun beginFactoryReset() {
        val device = devices.deviceById(activeId) ?: return
        if (!device.online) {
            emitText("设备离线，写入失败")
            return
        }
        devices.factoryReset(activeId)
        // Flip into the pending state, then always clear after a bounded timeout (so UI
        // never stays stuck even if no event arrives).
        val token = ++progressToken
        // Each reset captures its own token. A timer left over from an earlier reset sees a
        // different token and leaves the newer pending state alone. For example, reset A gets
        // token 1 and reset B gets token 2, so A's timer finds 2 and does nothing.
        _progress.value = WorkspaceProgress(ProgressKind.FactoryReset, token)
        progressJob?.cancel()
        // progressScope is non-null only while run() is active. Otherwise no timer is launched,
        // and only a manager or transport event, or clearProgress(), ends the pending state.
        progressJob = progressScope?.launch {
                delay(PROGRESS_VISIBLE_MS)
                if (_progress.value?.token == token) _progress.value = null
            }
    }

    /** Cleared by the next manager / transport event (or timeout). */
    fun clearProgress() {
        progressJob?.cancel()
        progressJob = null
        _progress.value = null
    }

    // ── Internals ─────────────────────────────────────────────────────────────────────

    /**
     * Offline device → prompt, no mutation.
     */
    private fun canWrite(): Boolean {
        val device = devices.deviceById(activeId) ?: return false
        if (!device.online) {
            emitText("设备离线，写入失败")
            return false
        }
        return true
    }

    /**
     * A manager status message: clears a pending factory reset, ends a running upgrade on
     * a pre-flight failure, and forwards the message.
     */
    internal fun onManagerEvent(raw: String) {
        // Any manager message ends a pending factory reset, whatever its text.
        if (_progress.value?.kind == ProgressKind.FactoryReset) clearProgress()
        // A running upgrade ends only on a message that matches a pre-flight failure. Any other
        // message leaves the phase untouched.
        if (_firmware.value?.phase == FirmwarePhase.Running && isFirmwarePreflightFailure(raw)) {
            _firmware.value = FirmwareUiState(
                phase = FirmwarePhase.Finished,
                message = raw,
                ok = false,
            )
            scheduleFirmwareClear()
        }
        _events.tryEmit(DeviceWorkspaceEvent(DeviceWorkspaceMessage.ManagerEvent(raw)))
    }

    /**
     * Matches by prefix or exact text against the manager's message strings. Any single match
     * counts, so the order of the checks does not matter.
     */
    private fun isFirmwarePreflightFailure(raw: String): Boolean =
        raw.startsWith("固件升级失败") ||
            raw.startsWith("固件包") ||
            raw.startsWith("无法读取固件包") ||
            raw.startsWith("固件镜像") ||
            raw.startsWith("固件包头") ||
            raw.startsWith("固件目标") ||
            raw == "设备离线，固件升级失败" ||
            raw == "固件升级仅支持 USB CDC 连接"

    /**
     * Transport-level event: clears a pending factory reset and forwards the code and
     * error flags.
     */
    internal fun onTransportEvent(event: DeviceEvent) {
        // Any transport event ends a pending factory reset, whatever its code.
        if (_progress.value?.kind == ProgressKind.FactoryReset) clearProgress()
        _events.tryEmit(
            DeviceWorkspaceEvent(
                DeviceWorkspaceMessage.TransportEvent(event.code, event.errorFlags),
            ),
        )
    }

    /**
     * On a write failure the workspace rolls the optimistic effect back and alerts once:
     *  - DefaultPower / DefaultData: restore the opposite of the requested value.
     *  - Settings: restore the toggles from the pre-write [configSnapshot].
     * Other kinds have nothing to roll back; the alert is still emitted.
     */
    internal fun onWriteFailure(failure: WriteFailure) {
        when (failure.kind) {
            // A failure without a channelId rolls nothing back, but the alert below is still
            // emitted.
            WriteKind.DefaultPower -> failure.channelId?.let { channelId ->
                // Rollback to the OPPOSITE of intent.
                tags.applyChannelDefaultPower(activeId, channelId, !failure.requestedOn)
            }
            WriteKind.DefaultData -> failure.channelId?.let { channelId ->
                tags.applyChannelDefaultData(activeId, channelId, !failure.requestedOn)
            }
            WriteKind.Settings -> {
                // Restore the config to the frozen pre-write state.
                val snapshot = configSnapshot
                // Without a snapshot the config is left as it is. Clearing it after use means a
                // second Settings failure does not reapply the same state.
                if (snapshot != null) {
                    devices.applyDeviceConfig(
                        deviceId = activeId,
                        name = snapshot.name,
                        address = snapshot.address,
                        interlock = snapshot.interlockEnabled,
                        keyLock = snapshot.keyLockEnabled,
                        powerSave = snapshot.powerSaveEnabled,
                    )
                    configSnapshot = null
                }
            }
            else -> Unit
        }
        // Both mirrors refresh for every kind, including those with no rollback.
        refreshChannels()
        refreshDevice()
        _events.tryEmit(DeviceWorkspaceEvent(DeviceWorkspaceMessage.WriteFailureMessage(failure.reason)))
    }

    internal fun emitText(zh: String) {
        // Subject to the same drop rules as every other tryEmit on _events.
        _events.tryEmit(DeviceWorkspaceEvent(DeviceWorkspaceMessage.Text(zh)))
    }

    private companion object {
        /** Bounded visibility window for the factory-reset progress. */
        const val PROGRESS_VISIBLE_MS = 4_000L
        /** Firmware terminal-result visibility (success/failure message). */
        const val FIRMWARE_VISIBLE_MS = 4_000L

        const val MSG_FIRMWARE_CDC_ONLY = "固件升级仅支持 USB CDC 连接"
        const val MSG_WIFI_CDC_ONLY = "WiFi 配置仅支持 CDC 串口连接"
        const val MSG_LOCATE_STARTED = "已开始闪烁定位，再次点击停止"
        const val MSG_LOCATE_STOPPED = "已停止闪烁定位"
        const val MSG_WIFI_NEED_INPUT = "请先读取或填写 WiFi 配置"
        const val MSG_WIFI_SAVE_FAILED = "WiFi 保存失败"
        const val MSG_FIRMWARE_UNAVAILABLE = "固件升级暂不可用"
        const val MSG_WRITE_OFFLINE = "设备离线，写入失败"
        const val MSG_CHANNEL_OFFLINE = "通道离线，暂不可修改"
        const val MSG_WIFI_SAVED = "WiFi 配置已读回确认"
    }
}
