/*
 * Runs timed on/off commands for device channels and keeps a capped log of what was executed.
 * Tasks live in an insertion-ordered map guarded by one lock. A 250 ms polling loop calls tick,
 * which fires one-shot, daily and weekly tasks whose nextRun has passed, and steps repeating
 * on/off tasks through an internal phase state. Every command goes through execute, which switches
 * the channel and appends a record. Task and record changes are published on shared flows, and the
 * init block collects those to debounce a JSON save. Device-offline events pause the affected
 * tasks.
 */
package com.talvifen.hub.core.scheduler

import com.talvifen.hub.core.Persistence
import com.talvifen.hub.core.TagDatabase
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * 通用设备控制枢纽 — 定时调度器（scheduler 模块）。
 *
 * - 每条任务绑定 设备 + 通道（deviceId、channelId）。
 * - 任务类型：单次、每日、按周、多次循环（开->关->开->...）。
 * - 错过补发规则：1 分钟内正常执行并记录；超出 1 分钟不补发，仅记录并累计错过次数。
 * - 同通道已存在未完成任务时，拒绝新增/编辑并返回原因。
 * - 设备断开时其上任务自动暂停、标记“设备断开”并记录；恢复后不自动续跑，需用户手动重新启用。
 * - 执行记录：时间/设备/通道/开关/成功/原因。
 *
 * 时间全用注入的 [Clock]，[tick] 可确定性测试。设备通断在构造时订阅
 * tags.deviceOnlineChanged，自动转为 [onDeviceOnlineChanged]。
 *
 * @param tags 注入的 TagDatabase（操作通道，并取设备在线状态）。
 * @param clock 注入时钟（测试可控时间），默认系统时钟。
 * @param zone 用于 LocalDateTime 解释的时区，默认系统默认。
 */
class Scheduler(
    private val tags: TagDatabase,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    // ===== Signals -> SharedFlow（UI 收集）=====

    /** 任务列表变化。 */
    private val _tasksChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
    /**
     * Emitted after each task mutation; besides the UI, the init block collects it to schedule a
     * save. tryEmit never suspends, so emitting while holding the lock cannot block on a slow
     * collector.
     */
    val tasksChanged: SharedFlow<Unit> = _tasksChanged.asSharedFlow()

    /** 任务执行后发射（设备、通道、是否开启）。 */
    private val _fired = MutableSharedFlow<FiredEv>(extraBufferCapacity = 64)
    /**
     * One event per execute call, carrying the task id, device, channel and the on/off value sent.
     */
    val fired: SharedFlow<FiredEv> = _fired.asSharedFlow()

    /** 错过某任务（不补发）。 */
    private val _missed = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * Carries only the id of the task whose trigger was more than 60 s late.
     */
    val missed: SharedFlow<String> = _missed.asSharedFlow()

    /** 日志条目文本。 */
    private val _logEntry = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * Human-readable lines: one per execute, one per miss, and one each from pauseAll and
     * resumeAll.
     */
    val logEntry: SharedFlow<String> = _logEntry.asSharedFlow()

    /** 累计错过次数变化。 */
    private val _missedCountChanged = MutableSharedFlow<Int>(extraBufferCapacity = 64)
    /**
     * Carries the new total after each miss, or 0 from clearMissed, which emits only when the
     * count was non-zero.
     */
    val missedCountChanged: SharedFlow<Int> = _missedCountChanged.asSharedFlow()

    /** 执行记录变化（触发防抖写盘）。 */
    private val _recordsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
    /**
     * Emitted by record and clearRecords; restoreFromDisk appends records without emitting it.
     */
    val recordsChanged: SharedFlow<Unit> = _recordsChanged.asSharedFlow()

    /**
     * Receives a message containing the path whenever saveNow fails to write.
     */
    private val _persistenceError = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val persistenceError: SharedFlow<String> = _persistenceError.asSharedFlow()

    /**
     * SupervisorJob keeps one failing child, such as a save, from cancelling the polling loop or
     * the collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards mTasks, mPeriodic, mRecords, persistencePath, missedCount and saveJob.
     */
    private val lock = Any()

    /** 全部任务（含已结束），轮询时跳过 done。 */
    private val mTasks = LinkedHashMap<String, ScheduledTask>()

    /** 多次循环任务运行状态（id -> 阶段）。 */
    private val mPeriodic = HashMap<String, PeriodicState>()

    /** 执行记录（最多保留 500 条）。 */
    private val mRecords = ArrayList<ExecutionRecord>()

    /** 持久化 JSON 文件路径。 */
    private var persistencePath: String = ""

    /** 累计错过次数。 */
    private var missedCount = 0
    /** 持久化防抖：每次有持久化相关信号，取消旧计时、重启 500ms 计时器，500ms 内多次变更合并为一次写盘。 */
    private var saveJob: Job? = null

    /**
     * Unconfined runs each launch on the constructing thread up to its first suspension, so every
     * subscription exists before the constructor returns and early emissions are not lost.
     */
    init {
        // 收集设备通断
        scope.launch(Dispatchers.Unconfined) {
            // Online events are ignored inside the handler; only offline events pause tasks.
            tags.deviceOnlineChanged.collect { (deviceId, online) ->
                onDeviceOnlineChanged(deviceId, online)
            }
        }
        // 持久化自动保存：任务/执行记录变化时防抖合并写盘
        scope.launch(Dispatchers.Unconfined) {
            // Task edits and record appends both feed the same debounce, so they share a single
            // write.
            tasksChanged.collect { scheduleSave() }
        }
        scope.launch(Dispatchers.Unconfined) {
            recordsChanged.collect { scheduleSave() }
        }
    }

    /** 防抖安排一次写盘；连续调用在 500ms 内合并为一次。在 lock 下取消旧计时器并重启。 */
    private fun scheduleSave() {
        // Example: changes at 0 ms and 300 ms; the first job is cancelled, and one write happens
        // at about 800 ms.
        synchronized(lock) {
            saveJob?.cancel()
            saveJob = scope.launch {
                delay(500)
                // saveNow holds the lock only to copy state, so the file write runs outside it.
                saveNow()
            }
        }
    }

    /** 启动内置时钟（250ms 轮询 [tick]）。可在构造后调用一次开始运行。 */
    fun start() {
        // Each call starts another loop. Triggers are noticed up to one poll interval plus tick
        // time after nextRun.
        scope.launch {
            // The loop ends once shutdown cancels the scope.
            while (isActive) {
                delay(250)
                tick()
            }
        }
    }

    /** 停止调度：取消协程作用域。 */
    fun shutdown() = scope.cancel()

    // ===== 设备可用性 =====

    fun deviceAvailable(deviceId: String): Boolean = tags.channels(deviceId).isNotEmpty()

    // ===== 任务管理 =====

    /** 添加任务：设备须可用（有通道）；同通道已有未完成任务则拒绝；计算首次触发并入列。 */
    fun addTask(task: ScheduledTask, error: ((String) -> Unit)? = null): Boolean {
        // Availability, conflict check and insertion all happen under one lock, so two concurrent
        // adds on the same channel cannot both pass the check.
        synchronized(lock) {
            // This checks only that the device reports at least one channel, not that
            // task.channelId is among them.
            if (!deviceAvailable(task.deviceId)) {
                error?.invoke("未连接设备")
                return false
            }
            // 入队冲突自检：同通道已有未完成任务则拒绝并返回原因
            for (t in mTasks.values) {
                // The check is by channel only, with no time comparison: any non-done task blocks
                // the add, paused ones included.
                if (t.deviceId == task.deviceId && t.channelId == task.channelId && t.state != "done") {
                    error?.invoke("该通道已有时间冲突的任务：" + t.summary())
                    return false
                }
            }
            // The generated id uses clock milliseconds. A second add within the same millisecond
            // becomes "task-<ms>-1", then "-2", and so on.
            val base = "task-" + clock.millis()
            var with = if (task.id.isEmpty()) task.copy(id = base) else task
            var n = 1
            // The loop runs only for generated ids; a caller-supplied id is used as given.
            while (task.id.isEmpty() && mTasks.containsKey(with.id)) with = with.copy(id = base + "-" + n++)
            val now = clock.instant()
            // Any state the caller set is overwritten and derived from enabled.
            with = with.copy(state = if (with.enabled) "active" else "paused")
            // tick ignores nextRun for Periodic tasks; setting it to now only orders them in
            // tasks().
            val nextRun = if (with.type == TaskType.Periodic) now else computeNextRun(with, now)
            val final = with.copy(nextRun = nextRun)
            mTasks[final.id] = final
            _tasksChanged.tryEmit(Unit)
            return true
        }
    }

    /**
     * 按 id 就地更新任务，并清除其多次循环运行阶段。
     *
     * 冲突自检：同通道除自身外存在未完成任务则拒绝并同 [addTask] 返回原因。
     */
    fun updateTask(task: ScheduledTask, error: ((String) -> Unit)? = null): Boolean {
        // Unlike addTask, there is no device-availability check, and state and enabled are stored
        // as passed.
        synchronized(lock) {
            // 自检：同通道除自身外不得有未完成任务
            for (t in mTasks.values) {
                // The task's own entry is skipped so an edit can keep its channel.
                if (t.id == task.id) continue
                if (t.deviceId == task.deviceId && t.channelId == task.channelId && t.state != "done") {
                    error?.invoke("该通道已有时间冲突的任务：" + t.summary())
                    return false
                }
            }
            var cmp = task
            // A Periodic task keeps whatever nextRun the caller passed.
            if (task.type != TaskType.Periodic) {
                val now = clock.instant()
                cmp = task.copy(nextRun = computeNextRun(task, now))
            }
            // 状态位由调用方传入，无需在此覆盖
            mTasks[cmp.id] = cmp
            // Dropping the phase makes the next tick restart the cycle with an on phase, fresh
            // deadlines and zero completed cycles.
            mPeriodic.remove(cmp.id)
            _tasksChanged.tryEmit(Unit)
            return true
        }
    }

    /**
     * Unknown ids are ignored, but tasksChanged still fires. No power command is sent.
     */
    fun removeTask(id: String) { synchronized(lock) { mTasks.remove(id); mPeriodic.remove(id); _tasksChanged.tryEmit(Unit) } }

    /**
     * Returns a sorted copy. sortedBy puts null nextRun values, such as Weekly tasks without a
     * matching day, first.
     */
    fun tasks(): List<ScheduledTask> { synchronized(lock) { return mTasks.values.sortedBy { it.nextRun } } }

    /**
     * Non-done tasks become paused and are no longer marked as offline-paused; done tasks stay as
     * they are.
     */
    fun pauseAll() {
        synchronized(lock) {
            for (id in mTasks.keys.toList()) {
                var t = mTasks[id]!!
                if (t.state == "done") continue  // 已完成不暂停
                // 手动暂停：清除断开标记
                t = t.copy(enabled = false, state = "paused", autoPausedByOffline = false)
                // 多次循环运行中暂停 -> 关闭输出
                if (t.type == TaskType.Periodic) tags.setPower(t.deviceId, t.channelId, false)
                mTasks[id] = t
            }
            // 清空运行中多次循环阶段
            mPeriodic.clear()
            _tasksChanged.tryEmit(Unit); _logEntry.tryEmit("已全部暂停")
        }
    }

    /**
     * Also re-enables tasks that were auto-paused by a disconnect. Example: a Daily 08:00 task
     * resumed at 09:00 gets tomorrow 08:00.
     */
    fun resumeAll() {
        synchronized(lock) {
            val now = clock.instant()
            for (id in mTasks.keys.toList()) {
                var t = mTasks[id]!!
                if (t.state == "done") continue  // 已完成不复活
                // 全部恢复：直接启用并清除 autoPausedByOffline。
                // 重算触发：多次循环取现在，其余 computeNextRun 取下一触发（与 resumeTask 对齐）
                val next = if (t.type == TaskType.Periodic) now else computeNextRun(t, now)
                t = t.copy(enabled = true, state = "active", nextRun = next, autoPausedByOffline = false)
                mTasks[id] = t
            }
            // 清空运行中多次循环阶段，令多次循环从恢复后下一 tick 全新开始
            mPeriodic.clear()
            _tasksChanged.tryEmit(Unit); _logEntry.tryEmit("已全部恢复")
        }
    }

    /**
     * Missing or done tasks are left untouched.
     */
    fun pauseTask(id: String) {
        synchronized(lock) {
            val task = mTasks[id] ?: return
            if (task.state == "done") return
            mTasks[id] = task.copy(enabled = false, state = "paused", autoPausedByOffline = false)
            // 多次循环运行中暂停 -> 关闭输出
            if (task.type == TaskType.Periodic) tags.setPower(task.deviceId, task.channelId, false)
            mPeriodic.remove(id)
            _tasksChanged.tryEmit(Unit)
        }
    }

    /**
     * Uses the same recalculation as resumeAll but for one task; missing or done ids are ignored.
     */
    fun resumeTask(id: String) {
        synchronized(lock) {
            val task = mTasks[id] ?: return
            if (task.state == "done") return
            val now = clock.instant()
            // 恢复即启用：清除 autoPausedByOffline
            // 重算 nextRun：Periodic 取现在，由 tick 重新从开阶段开始
            val next = when (task.type) { TaskType.Periodic -> now; else -> computeNextRun(task, now) }
            mTasks[id] = task.copy(enabled = true, state = "active", nextRun = next, autoPausedByOffline = false)
            mPeriodic.remove(id)
            _tasksChanged.tryEmit(Unit)
        }
    }

    /** 多次循环任务：是否运行中、当前 开/关 阶段及阶段截止时刻。 */
    fun phaseInfo(taskId: String): PhaseInfo {
        // Returns, in order, whether the task is running, whether it is in its on phase, and the
        // phase deadline.
        synchronized(lock) {
            val t = mTasks[taskId] ?: return PhaseInfo(false, true, null)
            if (t.type != TaskType.Periodic) return PhaseInfo(false, true, null)
            if (!t.enabled || t.state == "done") return PhaseInfo(false, true, null)
            // An enabled Periodic task that tick has not yet initialised reports running, on phase
            // and no deadline.
            val s = mPeriodic[taskId] ?: return PhaseInfo(true, true, null)
            return PhaseInfo(true, s.phaseOn, s.phaseDeadline)
        }
    }

    // ===== 累计错过 / 执行记录 =====

    /** 累计错过次数。 */
    fun missedCount(): Int = synchronized(lock) { missedCount }

    /** 清零累计错过次数。 */
    fun clearMissed() { synchronized(lock) { if (missedCount != 0) { missedCount = 0; _missedCountChanged.tryEmit(0) } } }

    /** 执行记录（时间/设备/通道/开关/成功/原因）的副本。 */
    fun records(): List<ExecutionRecord> { synchronized(lock) { return mRecords.toList() } }

    /**
     * Emitting recordsChanged here schedules a save, so the cleared list also reaches the file.
     */
    fun clearRecords() { synchronized(lock) { mRecords.clear(); _recordsChanged.tryEmit(Unit) } }

    // ===== 持久化（JSON 文件）=====

    /** 设置持久化 JSON 文件路径（不立即写盘）。 */
    fun setPersistencePath(filePath: String) { synchronized(lock) { persistencePath = filePath } }

    /** 立即把当前任务定义 + 执行记录并入 JSON 并写盘。返回是否写盘成功。 */
    fun saveNow(): Boolean {
        // State is copied under the lock; JSON building and writing happen afterwards without it.
        val path: String
        val taskList: List<ScheduledTask>
        val recList: List<ExecutionRecord>
        synchronized(lock) {
            path = persistencePath
            taskList = mTasks.values.toList()
            recList = mRecords.toList()
        }
        // An empty path means persistence is not configured, and this counts as success.
        if (path.isEmpty()) return true
        val root = buildJsonObject {
            put("tasks", buildJsonArray { taskList.forEach { add(taskToJson(it)) } })
            put("records", buildJsonArray { recList.forEach { add(recordToJson(it)) } })
        }
        val ok = Persistence.saveJson(path, root)
        // tryEmit drops the message if the 4-slot buffer is full.
        if (!ok) _persistenceError.tryEmit("调度数据保存失败：$path")
        return ok
    }

    /** 从 JSON 恢复任务定义 + 执行记录。文件损坏则备份并记录一条。 */
    fun restoreFromDisk() {
        // Restored data is merged into current state; nothing is cleared first.
        val path = synchronized(lock) { persistencePath }
        if (path.isEmpty()) return
        // A null result triggers the check below to distinguish a missing file from one that
        // exists but could not be read.
        val root = Persistence.loadJson(path)
        if (root == null) {
            // 只有“存在但解析失败”才备份重命名；不存在则静默返回。
            val f = File(path)
            if (f.exists()) {
                // The damaged file moves to "<path>.corrupt". The record call emits
                // recordsChanged, so the debounced save later writes the current in-memory state
                // to the path.
                f.renameTo(File("$path.corrupt"))
                record(ExecutionRecord(time = clock.instant(), success = false, detail = "持久化文件损坏，已备份并重置"))
            }
            return
        }
        val now = clock.instant()
        // 先在锁外解析，最后一次性并入。
        val parsedTasks = ArrayList<Pair<String, ScheduledTask>>()
        (root["tasks"] as? JsonArray)?.forEach { elem ->
            val o = elem as? JsonObject ?: return@forEach
            // Despite its name, id holds the whole parsed task.
            var id = taskFromJson(o)
            // Entries without an id are skipped.
            if (id.id.isEmpty()) return@forEach
            // 用持久化的 enabled/state，与 addTask 的“enabled ? active : paused”一致。
            // done 的任务一律 enabled=false，不复活。
            // autoPausedByOffline=true 的任务：无论持久化 enabled/state 何值，
            // 强制 paused + enabled=false。
            id = if (id.state == "done") id.copy(enabled = false)
                  else if (id.autoPausedByOffline) id.copy(enabled = false, state = "paused")
                  else id.copy(state = if (id.enabled) "active" else "paused")
            // Done tasks keep their stored nextRun. Daily and Weekly are recomputed strictly after
            // now, so triggers that passed while the program was not running are neither fired nor
            // counted as missed.
            val next: Instant? = if (id.state == "done") id.nextRun
                else when (id.type) {
                    TaskType.Once -> id.dateTime.atZone(zone).toInstant()
                    TaskType.Daily, TaskType.Weekly -> computeNextRun(id, now)
                    TaskType.Periodic -> now
                }
            // Only the rebuilt nextRun is used; the stored value matters only for done tasks.
            parsedTasks.add(id.id to id.copy(nextRun = next))
        }
        val parsedRecords = ArrayList<ExecutionRecord>()
        (root["records"] as? JsonArray)?.forEach { elem ->
            val o = elem as? JsonObject ?: return@forEach
            // Records whose time cannot be parsed as an Instant are dropped.
            recordFromJson(o)?.let { parsedRecords.add(it) }
        }
        // Restored tasks replace in-memory tasks with the same id. Restored records go after
        // existing ones, and the oldest are trimmed to leave 500. Neither tasksChanged nor
        // recordsChanged is emitted here.
        synchronized(lock) {
            for ((id, t) in parsedTasks) mTasks[id] = t
            mRecords.addAll(parsedRecords)
            while (mRecords.size > 500) mRecords.removeAt(0)
        }
    }

    // ===== 调度轮询 =====

    fun tick() {
        // One instant is read per tick, so every task in this pass is compared against the same
        // time.
        val now = clock.instant()
        var refresh = false
        synchronized(lock) {
            // Iterates over a copy of the keys because entries are replaced inside the loop.
            for (id in mTasks.keys.toList()) {
                var t = mTasks[id]!!
                if (!t.enabled || t.state == "done") continue

                if (t.type == TaskType.Periodic) {
                    // 启动/从暂停恢复 -> 执行首个 开 阶段，以本 tick 时刻 `now` 起算阶段 deadline。
                    val s = mPeriodic.getOrPut(id) { PeriodicState() }
                    if (!s.initialized) {
                        s.initialized = true
                        s.phaseOn = true
                        // phaseMillis turns seconds into milliseconds, with a minimum of 1 ms.
                        // Example: onSeconds 2.5 gives a deadline 2500 ms after now.
                        s.phaseDeadline = now.plusMillis(phaseMillis(t.onSeconds))
                        execute(t, true)
                        refresh = true
                    }
                    // 逐阶段推进：阶段 deadline 在上一 deadline 上累加阶段时长，不用 tick 时刻，
                    // 避免 250ms 轮询累积漂移。单 tick 内可完成多个阶段。
                    while (!now.isBefore(s.phaseDeadline)) {
                        if (t.state == "done") break  // 已完成不复活
                        if (s.phaseOn) {
                            // 开阶段时长走完 -> 执行 关
                            execute(t, false)
                            s.phaseOn = false
                            s.phaseDeadline = s.phaseDeadline.plusMillis(phaseMillis(t.offSeconds))
                            refresh = true
                        } else {
                            // 关阶段时长走完 -> 一轮开+关 完成
                            s.cyclesDone += 1
                            // repeatCount of 0 or less never completes, so the task cycles until
                            // paused or removed.
                            if (t.repeatCount > 0 && s.cyclesDone >= t.repeatCount) {
                                // 达循环次数 -> 完成；发最后一个关事件
                                t = t.copy(enabled = false, state = "done")
                                mTasks[id] = t
                                execute(t, false)  // 完成最后一个 关，不再续跑
                                refresh = true
                                break
                            }
                            // 继续下一循环：本 tick 立即执行下一 开
                            execute(t, true)
                            s.phaseOn = true
                            s.phaseDeadline = s.phaseDeadline.plusMillis(phaseMillis(t.onSeconds))
                            refresh = true
                        }
                    }
                } else {
                    // A Weekly task with no matching weekday has a null nextRun and is never
                    // polled further.
                    val nr = t.nextRun ?: continue
                    if (now.isBefore(nr)) continue

                    // Example: nextRun 08:00:00 and a tick at 08:00:00.2 gives diff 200, so the
                    // task fires. A tick at 08:01:30 gives 90000, so it counts as missed. Exactly
                    // 60000 still fires.
                    val diff = now.toEpochMilli() - nr.toEpochMilli()
                    if (diff > 60000L) {
                        // 错过超出 1 分钟 -> 不补发，仅记录 + 累计
                        _missed.tryEmit(t.id)
                        missedCount += 1
                        _missedCountChanged.tryEmit(missedCount)
                        _logEntry.tryEmit("[错过] " + t.summary() + "（不补发）")
                    } else {
                        // The task's action decides whether on or off is sent.
                        execute(t, t.action == TaskAction.On)
                    }
                    // 推进至下次 （单次->完成；每日/每周->下次）
                    t = advanceTimed(t)
                    mTasks[id] = t
                    refresh = true
                }
            }
        }
        // Emitted after the lock is released.
        if (refresh) _tasksChanged.tryEmit(Unit)
    }

    /** 设备通断变化：设备断开则其未完成任务自动暂停（标记 autoPausedByOffline）并记录；
     *  恢复后**不自动续**，须用户手动重新启用。 */
    fun onDeviceOnlineChanged(deviceId: String, online: Boolean) {
        if (online) return  // 恢复不自动续
        var changed = false
        synchronized(lock) {
            for (id in mTasks.keys.toList()) {
                val t = mTasks[id]!!
                // Already-paused tasks on the device are caught too, so a manual pause becomes an
                // offline pause.
                if (t.deviceId != deviceId || t.state == "done") continue
                mTasks[id] = t.copy(enabled = false, state = "paused", autoPausedByOffline = true)
                // 多次循环运行中掉线 -> 关闭输出
                if (t.type == TaskType.Periodic) tags.setPower(deviceId, t.channelId, false)
                changed = true
            }
            // One record with an empty channel is written per offline event, even when no task
            // matched.
            record(ExecutionRecord(clock.instant(), deviceId, "", false, false, "设备断开"))
        }
        if (changed) _tasksChanged.tryEmit(Unit)
    }

    // ===== 计算 =====

    private fun computeNextRun(task: ScheduledTask, from: Instant): Instant? {
        when (task.type) {
            // Returns the stored dateTime regardless of from, so the result may already be in the
            // past.
            TaskType.Once -> return task.dateTime.atZone(zone).toInstant()
            // Example with a daily time of 08:00: from 07:00 gives today 08:00; from 08:00 or
            // 09:30 gives tomorrow 08:00, because the candidate must be strictly after from.
            TaskType.Daily -> {
                val lt = task.dateTime.toLocalTime()
                val fromLdt = from.atZone(zone).toLocalDate()
                val candidate = LocalDateTime.of(fromLdt, lt).atZone(zone).toInstant()
                return if (candidate.isAfter(from)) candidate
                    else LocalDateTime.of(fromLdt.plusDays(1), lt).atZone(zone).toInstant()
            }
            TaskType.Weekly -> {
                val lt = task.dateTime.toLocalTime()
                val start = from.atZone(zone).toLocalDate()
                // weekdays uses DayOfWeek values 1 (Monday) to 7 (Sunday). Eight days are checked
                // so the same weekday next week is reached when today's time has passed. Example:
                // {1}, 09:00, from Monday 10:00 gives next Monday 09:00.
                for (i in 0..7) {
                    val d = start.plusDays(i.toLong())
                    if (task.weekdays.contains(d.dayOfWeek.value)) {
                        val c = LocalDateTime.of(d, lt).atZone(zone).toInstant()
                        if (c.isAfter(from)) return c
                    }
                }
                // Reached when weekdays is empty or holds no value from 1 to 7.
                return null
            }
            TaskType.Periodic -> return from  // 周期由内部状态机推进，无外部 nextRun
        }
    }

    /**
     * Called by tick after a fire or a miss to move a timed task to its next slot.
     */
    private fun advanceTimed(task: ScheduledTask): ScheduledTask {
        when (task.type) {
            TaskType.Once -> return task.copy(enabled = false, state = "done")
            // Adds one calendar day to the previous trigger instead of recomputing from now. If
            // the clock jumped several days ahead, each later tick records one more miss until
            // nextRun is in the future.
            TaskType.Daily -> return task.copy(nextRun = task.nextRun?.atZone(zone)?.plus(1L, ChronoUnit.DAYS)?.toInstant())
            TaskType.Weekly -> {
                // 从本次触发时刻之后找下一个匹配的星期（computeNextRun 只取严格之后的时刻）
                val nr = task.nextRun
                // computeNextRun returns the first matching slot strictly after the trigger just
                // handled.
                return task.copy(nextRun = if (nr != null) computeNextRun(task, nr) else null)
            }
            TaskType.Periodic -> return task
        }
    }

    // ===== 执行 =====

    /** 执行一次 开/关：下发通道（离线则不下发但仍记录）。 */
    private fun execute(task: ScheduledTask, on: Boolean) {
        // The record, the fired event and the log line are produced even when the channel is
        // offline. Only the power command is skipped, and the record is marked as a failure.
        val online = tags.isChannelOnline(task.deviceId, task.channelId)
        val rec = ExecutionRecord(
            time = clock.instant(), deviceId = task.deviceId, channelId = task.channelId,
            on = on, success = online,
            detail = if (online) "" else "通道离线",
        )
        if (online) tags.setPower(task.deviceId, task.channelId, on)
        record(rec)
        _fired.tryEmit(FiredEv(task.id, task.deviceId, task.channelId, on))
        _logEntry.tryEmit(task.channelId + " " + (if (on) "开启" else "关闭"))
    }

    // 执行记录落 mRecords，超过 500 条丢弃最旧的。
    // 可在已持 lock 时调用（synchronized 可重入）。
    private fun record(rec: ExecutionRecord): Boolean {
        // The lock is re-entrant, so callers that already hold it, such as execute via tick, can
        // call this. The oldest records are dropped beyond 500. Callers ignore the returned
        // tryEmit result.
        synchronized(lock) {
            mRecords.add(rec)
            while (mRecords.size > 500) mRecords.removeAt(0)
            return _recordsChanged.tryEmit(Unit)
        }
    }

    // ===== 序列化（任务定义 + 执行记录，给 JSON 文件用）=====

    private fun taskToJson(t: ScheduledTask): JsonObject = buildJsonObject {
        put("id", t.id)
        put("type", typeToString(t.type))
        put("deviceId", t.deviceId)
        put("channelId", t.channelId)
        put("action", if (t.action == TaskAction.On) "on" else "off")
        // LocalDateTime.toString gives ISO text that parseDateTime reads back with
        // LocalDateTime.parse.
        put("dateTime", t.dateTime.toString())
        // Weekdays are sorted so the written array does not depend on set order.
        put("weekdays", buildJsonArray { t.weekdays.sorted().forEach { add(it) } })
        put("onSeconds", t.onSeconds)
        put("offSeconds", t.offSeconds)
        put("repeatCount", t.repeatCount)
        put("enabled", t.enabled)
        put("state", t.state)
        put("autoPausedByOffline", t.autoPausedByOffline)
        // A null nextRun is written as an empty string, which taskFromJson maps back to null.
        put("nextRun", t.nextRun?.toString() ?: "")
    }

    /**
     * Missing or invalid fields fall back to defaults: empty strings, 0, action On,
     * LocalDateTime.MIN, enabled true, and type Once for an unknown type. state is taken raw and
     * normalised by restoreFromDisk.
     */
    private fun taskFromJson(o: JsonObject): ScheduledTask = ScheduledTask(
        id = optStr(o, "id"),
        type = typeFromString(optStr(o, "type")),
        deviceId = optStr(o, "deviceId"),
        channelId = optStr(o, "channelId"),
        action = if (optStr(o, "action") == "off") TaskAction.Off else TaskAction.On,
        dateTime = parseDateTime(optStr(o, "dateTime")) ?: java.time.LocalDateTime.MIN,
        weekdays = (o["weekdays"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }?.toSet() ?: emptySet(),
        onSeconds = optDouble(o, "onSeconds"),
        offSeconds = optDouble(o, "offSeconds"),
        repeatCount = optInt(o, "repeatCount"),
        enabled = optBool(o, "enabled", true),
        state = optStr(o, "state"),
        nextRun = optStr(o, "nextRun").takeIf { it.isNotEmpty() }?.let { runCatching { Instant.parse(it) }.getOrNull() },
        autoPausedByOffline = optBool(o, "autoPausedByOffline"),
    )

    private fun recordToJson(r: ExecutionRecord): JsonObject = buildJsonObject {
        // Instant.toString gives UTC ISO text that recordFromJson parses with Instant.parse.
        put("time", r.time.toString())
        put("deviceId", r.deviceId)
        put("channelId", r.channelId)
        put("on", r.on)
        put("success", r.success)
        put("detail", r.detail)
    }

    /**
     * A missing or unparsable time rejects the whole record. success defaults to true and on
     * defaults to false.
     */
    private fun recordFromJson(o: JsonObject): ExecutionRecord? {
        val time = runCatching { Instant.parse(optStr(o, "time")) }.getOrNull() ?: return null
        return ExecutionRecord(
            time = time,
            deviceId = optStr(o, "deviceId"),
            channelId = optStr(o, "channelId"),
            on = optBool(o, "on"),
            success = optBool(o, "success", true),
            detail = optStr(o, "detail"),
        )
    }

    /** dateTime 以 ISO 格式持久化（LocalDateTime.toString）；空串或解析失败返回 null。 */
    private fun parseDateTime(s: String): java.time.LocalDateTime? = if (s.isEmpty()) null
        else runCatching { java.time.LocalDateTime.parse(s) }.getOrNull()

    // JSON 取值小助手
    private fun optStr(o: JsonObject, k: String): String = (o[k] as? JsonPrimitive)?.contentOrNull ?: ""
    /**
     * The opt helpers return the default when a key is missing, is not a primitive, or does not
     * convert; optStr maps a JSON null to an empty string.
     */
    private fun optInt(o: JsonObject, k: String, def: Int = 0): Int = (o[k] as? JsonPrimitive)?.intOrNull ?: def
    private fun optDouble(o: JsonObject, k: String, def: Double = 0.0): Double = (o[k] as? JsonPrimitive)?.doubleOrNull ?: def
    private fun optBool(o: JsonObject, k: String, def: Boolean = false): Boolean = (o[k] as? JsonPrimitive)?.booleanOrNull ?: def
}

/**
 * The values match the literals in the class: the 500-record cap, the 60 s miss window and the 250
 * ms poll.
 */
private const val kMaxRecords = 500
private const val kMissWindowMs = 60_000L
private const val kTickMs = 250L

/**
 * Must stay paired with typeFromString so saved type strings read back to the same type.
 */
private fun typeToString(t: TaskType): String = when (t) {
    TaskType.Once -> "once"; TaskType.Daily -> "daily"; TaskType.Weekly -> "weekly"; TaskType.Periodic -> "periodic"
}

/**
 * An empty or unknown string becomes Once.
 */
private fun typeFromString(s: String): TaskType = when (s) {
    "daily" -> TaskType.Daily; "weekly" -> TaskType.Weekly; "periodic" -> TaskType.Periodic; else -> TaskType.Once
}

/**
 * Example: 1.5 s gives 1500 ms, while 0.0004 s, a negative value or NaN gives 1 ms. This keeps
 * every phase deadline moving forward, so the phase loop in tick ends.
 */
private fun phaseMillis(seconds: Double): Long = (seconds * 1000).toLong().coerceAtLeast(1)
