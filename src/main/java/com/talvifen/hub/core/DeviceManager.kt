/*
 * Keeps an in-memory device list behind a lock and announces each change on buffered shared flows,
 * while subscribers do the actual enumeration and device I/O and report back through methods such
 * as refreshDeviceIdentity, setDeviceOnline and handleCommandAck. Reads hand out copies, and
 * mutators hold the lock only while touching the list, emitting after releasing it. A locate blink
 * runs as a coroutine whose ticks request a light toggle only once the previous toggle was
 * acknowledged or timed out; handleCommandAck consumes those acknowledgements. Failures counted by
 * both paths stop the blink at blinkMaxFailures.
 */
package com.talvifen.hub.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// 设备管理器：维护已连接设备列表，通过 SharedFlow 发布列表变更、设备事件与命令请求。
// 本类不依赖 Android；实际枚举与协议通信由订阅方完成。
class DeviceManager(
    private val clock: MonotonicClock = SystemMonotonicClock(),
    private val blinkAckTimeoutSec: Double = 3.0,
    private val blinkMaxFailures: Int = 3,
) {
    // 订阅入口（供 UI 与应用层订阅）。
    private val _deviceListChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
    /**
     * Every emitter in this class uses tryEmit and ignores its result; with no replay, values
     * emitted while nobody subscribes are discarded, and a subscriber lagging 64 values behind
     * misses later signals instead of blocking the emitter.
     */
    val deviceListChanged: SharedFlow<Unit> = _deviceListChanged.asSharedFlow()

    private val _deviceChanged = MutableSharedFlow<String>(extraBufferCapacity = 64) // value = deviceId
    val deviceChanged: SharedFlow<String> = _deviceChanged.asSharedFlow()

    // 设备事件。值=(deviceId, message)
    private val _deviceEvent = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 64)
    val deviceEvent: SharedFlow<Pair<String, String>> = _deviceEvent.asSharedFlow()

    // 设备断开事件。值=deviceId
    private val _deviceDisconnected = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val deviceDisconnected: SharedFlow<String> = _deviceDisconnected.asSharedFlow()

    // 设备已连接事件。值=deviceId
    private val _deviceConnected = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val deviceConnected: SharedFlow<String> = _deviceConnected.asSharedFlow()

    // 设备配置变更（updateDevice 后发射）。值=deviceId
    private val _deviceConfigChanged = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val deviceConfigChanged: SharedFlow<String> = _deviceConfigChanged.asSharedFlow()

    // 对设备的命令请求，由订阅方实际下发。
    // 值=(deviceId, command)。command 取值：locate / factoryReset。
    private val _commandRequested = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 64)
    val commandRequested: SharedFlow<Pair<String, String>> = _commandRequested.asSharedFlow()

    // 固件升级请求：与 commandRequested 不同，携带解析后的 FirmwarePackage 载荷。
    // 值=(deviceId, FirmwarePackage)。
    private val _firmwareUpgradeRequested =
        MutableSharedFlow<Pair<String, FirmwarePackage>>(extraBufferCapacity = 4)
    /**
     * With a buffer of only four, at most four upgrade requests can wait for a slow subscriber
     * before further tryEmit calls are not delivered.
     */
    val firmwareUpgradeRequested: SharedFlow<Pair<String, FirmwarePackage>> =
        _firmwareUpgradeRequested.asSharedFlow()

    // 闪烁定位时每个周期请求切换一次定位灯。值=deviceId。
    private val _locateToggleRequested = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val locateToggleRequested: SharedFlow<String> = _locateToggleRequested.asSharedFlow()

    // 定位灯闪烁状态变更通知。值=(deviceId, 是否处于闪烁）。
    private val _locateBlinkChanged = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 64)
    val locateBlinkChanged: SharedFlow<Pair<String, Boolean>> = _locateBlinkChanged.asSharedFlow()

    /**
     * Guards only the devices list; blink state uses blinkLock, and no method here holds both
     * locks at once, so the two cannot be acquired in conflicting orders.
     */
    private val lock = Any()
    /**
     * Entries are stored as copy() results and handed out as copies, so callers never hold a
     * reference to a list entry, and in-place edits below affect only the manager's own objects.
     */
    private val devices = mutableListOf<Device>()

    /**
     * Returns a snapshot, so later registrations or edits are not reflected in a list already
     * obtained.
     */
    fun devices(): List<Device> = synchronized(lock) { devices.map { it.copy() } }

    fun deviceCount(): Int = synchronized(lock) { devices.size }

    /** 全局通道总数（所有设备 channelCount 之和）。 */
    fun totalChannelCount(): Int = synchronized(lock) { devices.sumOf { it.channelCount } }

    /**
     * Ids are unique because both register methods reject duplicates, so find returns the only
     * match or null.
     */
    fun deviceById(id: String): Device? = synchronized(lock) { devices.find { it.id == id }?.copy() }

    // 扫描入口：仅发出 listChanged 信号，实际枚举由订阅方执行。
    fun scan() {
        _deviceListChanged.tryEmit(Unit)
    }

    // 注册新设备，并发射 device-connected 与 device-list-changed；id 已存在时返回 false。
    fun registerDevice(device: Device): Boolean {
        // The duplicate check and the add share one lock section, so two concurrent registrations
        // of the same id cannot both succeed.
        synchronized(lock) {
            if (devices.any { it.id == device.id }) return false
            devices.add(device.copy())
        }
        // Emitted after the lock is released, so a subscriber that reacts by calling devices()
        // already sees the new entry.
        _deviceConnected.tryEmit(device.id)
        _deviceListChanged.tryEmit(Unit)
        return true
    }

    /**
     * 注册发现的设备（不发射 device-connected），仅发射 device-list-changed；id 已存在时返回 false。
     */
    fun registerDiscoveredDevice(device: Device): Boolean {
        synchronized(lock) {
            if (devices.any { it.id == device.id }) return false
            devices.add(device.copy())
        }
        _deviceListChanged.tryEmit(Unit)
        return true
    }

    /**
     * 设备身份识别回写：用 [identity] 覆盖既有设备的标识字段
     * （serialNumber/firmwareVersion/hardwareVersion/channelCount/voltageRange/currentRange/
     * supportsMeasurement/supportsDataLine/isCdc/online）；保留原有 name/address、
     * interlockEnabled/keyLockEnabled/powerSaveEnabled。isCdc 为 true 时清空 networkEndpoint。
     * 设备不存在返回 false；成功回写后发射 device-changed 与 device-list-changed。
     */
    fun refreshDeviceIdentity(identity: Device): Boolean {
        synchronized(lock) {
            // The stored entry is edited in place; both change signals are emitted even if every
            // copied field already had the same value.
            val existing = devices.find { it.id == identity.id } ?: return false
            // 仅覆盖身份标识/能力/在线字段；保留设备名称、地址（name/address）。
            existing.serialNumber = identity.serialNumber
            existing.firmwareVersion = identity.firmwareVersion
            existing.hardwareVersion = identity.hardwareVersion
            existing.channelCount = identity.channelCount
            existing.voltageRange = identity.voltageRange
            existing.currentRange = identity.currentRange
            existing.supportsMeasurement = identity.supportsMeasurement
            existing.supportsDataLine = identity.supportsDataLine
            existing.isCdc = identity.isCdc
            // USB CDC 通道无网络地址，将其清空。
            if (identity.isCdc) existing.networkEndpoint = ""
            existing.online = identity.online
        }
        _deviceChanged.tryEmit(identity.id)
        _deviceListChanged.tryEmit(Unit)
        return true
    }

    /**
     * 回写设备网络地址（networkEndpoint）。
     * 设备不存在返回 false；地址有变化时发射 device-changed / device-list-changed。
     */
    fun updateNetworkEndpoint(deviceId: String, endpoint: String): Boolean {
        // The flag carries the comparison result out of the lock so emission happens unlocked; an
        // unchanged endpoint still returns true but emits nothing.
        var changed = false
        synchronized(lock) {
            val existing = devices.find { it.id == deviceId } ?: return false
            if (existing.networkEndpoint != endpoint) {
                existing.networkEndpoint = endpoint
                changed = true
            }
        }
        if (changed) {
            _deviceChanged.tryEmit(deviceId)
            _deviceListChanged.tryEmit(Unit)
        }
        return true
    }

    /**
     * 设备在线状态变更。
     * 设备不存在返回 false；状态不变不发射（幂等）；变更后发射 device-changed，
     * 以及 device-connected 或 device-disconnected。
     */
    fun setDeviceOnline(deviceId: String, online: Boolean): Boolean {
        synchronized(lock) {
            val existing = devices.find { it.id == deviceId } ?: return false
            // Already in the requested state: returns true without any signal, so repeated reports
            // do not produce duplicate connect or disconnect events.
            if (existing.online == online) return true
            existing.online = online
        }
        _deviceChanged.tryEmit(deviceId)
        // Unlike the other mutators, no device-list-changed signal is emitted here.
        if (online) _deviceConnected.tryEmit(deviceId) else _deviceDisconnected.tryEmit(deviceId)
        // 设备断线时若其正处于定位闪烁，停止闪烁。
        if (!online && isLocateBlinking(deviceId)) stopLocateBlink()
        return true
    }

    /**
     * 整条替换设备属性。
     * 设备不存在返回 false；成功后发射 device-changed / device-list-changed / device-config-changed。
     */
    fun updateDevice(device: Device): Boolean {
        synchronized(lock) {
            val idx = devices.indexOfFirst { it.id == device.id }
            if (idx < 0) return false
            // Replaces the whole entry, online flag included; an online change made this way emits
            // no connected or disconnected signal, and a running blink notices it only on its next
            // tick.
            devices[idx] = device.copy()
        }
        _deviceChanged.tryEmit(device.id)
        _deviceListChanged.tryEmit(Unit)
        _deviceConfigChanged.tryEmit(device.id)
        return true
    }

    /**
     * 将用户编辑的配置项（名称/地址/功能开关）写回设备。
     * 设备不存在时不做任何事；成功后发射 device-changed / device-list-changed。
     */
    fun applyDeviceConfig(
        deviceId: String,
        name: String,
        address: String,
        interlock: Boolean,
        keyLock: Boolean,
        powerSave: Boolean,
    ) {
        synchronized(lock) {
            // An unknown id returns silently; there is no return value to report it.
            val existing = devices.find { it.id == deviceId } ?: return
            existing.name = name
            existing.address = address
            existing.interlockEnabled = interlock
            existing.keyLockEnabled = keyLock
            existing.powerSaveEnabled = powerSave
        }
        _deviceChanged.tryEmit(deviceId)
        _deviceListChanged.tryEmit(Unit)
    }

    // 定位：设备离线发失败事件；在线则发出 locate 命令请求。
    fun locateDevice(id: String) {
        // An unknown id is ignored without an event, whereas firmwareUpgrade reports it.
        val d = deviceById(id) ?: return
        if (!d.online) {
            _deviceEvent.tryEmit(id to "设备离线，定位失败")
            return
        }
        // The command string "locate" is what handleCommandAck matches; an ack for it with no
        // pending blink toggle takes the ordinary event path.
        _commandRequested.tryEmit(id to "locate")
    }

    // --- 定位灯闪烁状态管理 ---
    // 每个周期只在上一切换命令已应答后才请求下一次切换；上一命令超时未应答计入失败次数，
    // 失败次数达到 blinkMaxFailures → 停止闪烁并发出告警事件。

    // 闪烁状态，由 blinkLock 保护。
    private val blinkLock = Any()
    /**
     * SupervisorJob keeps one failed blink job from cancelling the scope; Dispatchers.Default runs
     * ticks on background threads concurrently with callers, which is why blink state sits behind
     * blinkLock.
     */
    private val blinkScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var blinkJob: Job? = null
    private var blinkDeviceId: String = ""           // 空字符串 = 无闪烁
    private var blinkPendingDeviceId: String = ""    // 空字符串 = 当前无未决命令
    /**
     * Time from clock.elapsedSec() when the pending toggle was requested; read only while a toggle
     * is pending.
     */
    private var blinkPendingSinceSec: Double = 0.0
    /**
     * Counts failures since the last successful ack; reset on start, stop and each successful
     * locate ack.
     */
    private var blinkFailures: Int = 0

    /** 当前是否正处于定位闪烁。 */
    fun isLocateBlinking(id: String): Boolean = synchronized(blinkLock) { blinkDeviceId == id }

    /** 当前闪烁中的设备 id；空字符串表示未闪烁。 */
    fun locateBlinkingDeviceId(): String = synchronized(blinkLock) { blinkDeviceId }

    /**
     * 启动定位灯闪烁：以 [intervalMs] 为周期调用 onLocateBlinkTick。
     * 设备不存在时不启动；离线时发失败事件。已在闪烁同一台则忽略；一次只闪烁一台，切换目标先停旧闪烁。
     */
    fun startLocateBlink(id: String, intervalMs: Long = 200L) {
        val d = deviceById(id) ?: return
        if (!d.online) {
            _deviceEvent.tryEmit(id to "设备离线，定位失败")
            return
        }
        // 已在闪同一台：忽略；在闪另一台：先停旧闪烁再启动新目标。
        synchronized(blinkLock) {
            if (blinkDeviceId == id) return
        }
        // Stopping first emits locateBlinkChanged(old, false) before the (new, true) emitted at
        // the end.
        if (locateBlinkingDeviceId().isNotEmpty()) stopLocateBlink()

        // Started lazily so blinkDeviceId and blinkJob are set before the first tick runs; an
        // eager start could let that immediate tick read the old or empty id and return without
        // toggling.
        val job = blinkScope.launch(start = CoroutineStart.LAZY) {
            // 首个周期立即执行。
            onLocateBlinkTick()
            // Cancellation also interrupts the delay, so a stopped blink issues no further tick.
            while (isActive) {
                delay(intervalMs)
                onLocateBlinkTick()
            }
        }
        synchronized(blinkLock) {
            blinkDeviceId = id
            // A toggle still pending from a stopped blink does not hold up this one.
            blinkPendingDeviceId = ""
            blinkFailures = 0
            // Cancels any job still recorded, so only one blink coroutine stays referenced.
            blinkJob?.cancel()
            blinkJob = job
        }
        job.start()
        _locateBlinkChanged.tryEmit(id to true)
    }

    /**
     * 闪烁周期回调：
     *   - 有未决命令 → 未超时则返回；超时则清除 pending、失败次数 +1，达到上限时停止闪烁并告警；
     *   - 无未决命令 → 标记 pending 并发出 _locateToggleRequested(deviceId)；
     *   - 设备已消失/离线 → 停止闪烁。
     */
    private fun onLocateBlinkTick() {
        // The id is read once; if a stop happens after this read, the steps below still act on the
        // old id.
        val currentId = synchronized(blinkLock) { blinkDeviceId }
        if (currentId.isEmpty()) return
        // Each tick rechecks the device list, so a device gone or set offline by any path ends the
        // blink.
        val d = deviceById(currentId)
        if (d == null || !d.online) {
            // 设备已消失/离线：停止闪烁。
            stopLocateBlink()
            return
        }
        var shouldStop = false
        var throwToggle = false
        synchronized(blinkLock) {
            if (blinkPendingDeviceId.isNotEmpty()) {
                // 上一命令未应答：超时才计入失败并清空 pending，本周期不发新命令。
                if (clock.elapsedSec() - blinkPendingSinceSec < blinkAckTimeoutSec) return
                blinkPendingDeviceId = ""
                // The timeout tick only clears pending; the next tick, one interval later, sends
                // the fresh toggle.
                blinkFailures++
                if (blinkFailures >= blinkMaxFailures) shouldStop = true
            } else {
                // 可发新命令：先标记 pending，再请求切换。
                blinkPendingDeviceId = currentId
                // Pending id and its timestamp are set under one lock, so an ack can never see a
                // pending toggle without its start time.
                blinkPendingSinceSec = clock.elapsedSec()
                throwToggle = true
            }
        }
        // Blink is stopped before the failure event, so subscribers see locateBlinkChanged(false)
        // ahead of the message.
        if (shouldStop) {
            stopLocateBlink()
            _deviceEvent.tryEmit(currentId to "闪烁定位中断：设备未响应")
            return
        }
        if (throwToggle) _locateToggleRequested.tryEmit(currentId)
    }

    /**
     * 停止定位灯闪烁：取消定时任务，清空失败计数，发 locateBlinkChanged(false)。
     * 未在闪烁时为空操作（幂等）。
     */
    fun stopLocateBlink() {
        val id: String
        synchronized(blinkLock) {
            id = blinkDeviceId
            // Already stopped: returns without emitting, so repeated stops produce one false
            // signal. The pending toggle is left in place here and cleared by the next start or
            // close.
            if (id.isEmpty()) return
            blinkDeviceId = ""
            blinkFailures = 0
            blinkJob?.cancel()
            blinkJob = null
        }
        _locateBlinkChanged.tryEmit(id to false)
    }

    /**
     * 释放闪烁协程资源：取消当前任务与整个作用域。
     */
    fun close() {
        synchronized(blinkLock) {
            blinkJob?.cancel()
            blinkJob = null
            blinkDeviceId = ""
            // Unlike stopLocateBlink, close also drops the pending toggle and emits no
            // locateBlinkChanged.
            blinkPendingDeviceId = ""
        }
        // Cancels the scope every blink job is launched in, so close belongs at the end of this
        // manager's use.
        blinkScope.cancel()
    }

    // 固件升级：设备不存在、离线或非 USB CDC 连接时发失败事件；
    // 读取并解析固件包，硬件标识与设备不一致时拒绝；通过后发出 firmwareUpgradeRequested。
    // 进度与结果经 device-event 上报。
    fun firmwareUpgrade(id: String, readBytes: () -> ByteArray?) {
        // Device data is checked from a snapshot copy; later edits do not affect this call.
        val d = deviceById(id)
        if (d == null) {
            _deviceEvent.tryEmit(id to "固件升级失败：设备不存在")
            return
        }
        if (!d.online) {
            _deviceEvent.tryEmit(id to "设备离线，固件升级失败")
            return
        }
        // 仅 USB CDC 连接支持固件升级。
        if (!d.isCdc) {
            _deviceEvent.tryEmit(id to "固件升级仅支持 USB CDC 连接")
            return
        }
        // 取包：读取失败或为空时发失败事件。
        val bytes = try {
            readBytes()
        } catch (e: Exception) {
            _deviceEvent.tryEmit(id to "无法读取固件包：${e.message ?: "读取失败"}")
            return
        }
        if (bytes == null || bytes.isEmpty()) {
            _deviceEvent.tryEmit(id to "无法读取固件包或文件为空")
            return
        }
        // 解析：FirmwarePackageException 映射为其消息（缺省「固件包无效」），其余异常映射为解析失败。
        val pkg = try {
            // FirmwarePackageException is caught first so its own message reaches the event; any
            // other exception gets the generic parse-failure text.
            FirmwarePackage.parse(bytes)
        } catch (e: FirmwarePackageException) {
            _deviceEvent.tryEmit(id to (e.message ?: "固件包无效"))
            return
        } catch (e: Exception) {
            _deviceEvent.tryEmit(id to "固件包解析失败：${e.message ?: "未知错误"}")
            return
        }
        // 设备硬件版本已知时，校验固件包 hardwareId 与其一致。
        if (d.hardwareVersion.isNotEmpty() && pkg.hardwareId != d.hardwareVersion) {
            _deviceEvent.tryEmit(
                id to "固件包硬件标识 ${pkg.hardwareId} 与设备 ${d.hardwareVersion} 不匹配"
            )
            return
        }
        // The start event is emitted before the request, on a different flow; each value goes
        // through tryEmit independently.
        _deviceEvent.tryEmit(id to "开始固件升级：版本 ${pkg.version}")
        _firmwareUpgradeRequested.tryEmit(id to pkg)
    }

    // 便捷重载：已持有字节时包装成 readBytes，走相同的校验与解析路径。
    fun firmwareUpgrade(id: String, bytes: ByteArray) = firmwareUpgrade(id) { bytes }

    // 恢复出厂设置：设备离线发失败事件；在线则发出 factoryReset 命令请求。
    fun factoryReset(id: String) {
        // An unknown id returns without an event.
        val d = deviceById(id) ?: return
        if (!d.online) {
            _deviceEvent.tryEmit(id to "设备离线，恢复出厂设置失败")
            return
        }
        _commandRequested.tryEmit(id to "factoryReset")
    }

    /**
     * 设备命令应答回写。
     * 成功 → 发射 message（为空时为 "命令执行成功"）事件；失败 → 发射 "命令执行失败：<原因>"。
     */
    fun handleCommandAck(deviceId: String, command: String, ok: Boolean, message: String) {
        // 若本次应答命中未决的闪烁切换命令 → 消费 pending、更新失败次数，不发常规事件。
        if (command == "locate") {
            var consumed = false
            var shouldStop = false
            synchronized(blinkLock) {
                // Only an ack matching the pending toggle is consumed. After a stop, pending
                // survives while blinkDeviceId is empty, so that late ack is swallowed without
                // touching the failure count; after a restart, pending was cleared, so the late
                // ack yields an ordinary event.
                if (deviceId == blinkPendingDeviceId) {
                    blinkPendingDeviceId = ""
                    consumed = true
                    if (deviceId == blinkDeviceId) {
                        if (ok) {
                            blinkFailures = 0
                        } else {
                            blinkFailures++
                            if (blinkFailures >= blinkMaxFailures) shouldStop = true
                        }
                    }
                }
            }
            if (consumed) {
                // 累计失败达上限 → 停止闪烁并告警。
                if (shouldStop) {
                    stopLocateBlink()
                    _deviceEvent.tryEmit(deviceId to "闪烁定位中断：设备未响应")
                }
                return
            }
        }
        // An empty success message is replaced with default text; a failure message is embedded
        // even when empty.
        if (ok) _deviceEvent.tryEmit(deviceId to message.ifEmpty { "命令执行成功" })
        else _deviceEvent.tryEmit(deviceId to "命令执行失败：$message")
    }
}
