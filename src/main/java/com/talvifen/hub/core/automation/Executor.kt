/*
 * Runs a JSON block program on one daemon worker thread: runFlow walks each top-level chain,
 * execChain follows the next links, execBlock dispatches statement blocks, and eval reduces value
 * blocks to doubles. Other threads steer a run only through volatile flags (pause, step, stepping,
 * stop, failed, shutdownFlag), which the worker checks before each block and on every poll inside
 * a wait loop. Progress goes out through SharedFlows using tryEmit, so publishing never suspends
 * the worker. When the last chain ends, runFlow builds a RunReport, keeps it as the last report
 * and in a ring of recent reports, clears running and emits it. A timed-out USB or condition wait,
 * an offline channel on power-up, or an out-of-range repeat count sets failed and switches off
 * every participating channel.
 */
package com.talvifen.hub.core.automation

import com.talvifen.hub.core.TagDatabase
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 积木程序解释器。
 *
 * 超时 / 失败一律经 [powerOffParticipants] 断电。安全断电（safetyPowerOff）跨线程直写硬件，
 * 不经过本执行线程。本类在单线程 [ExecutorService] 上执行积木，轮询用 delay 挂起。
 */
class Executor(
    private val tags: TagDatabase,
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    // ---- 信号区 ----
    @Volatile private var pause = false     // 暂停：停在下一积木前
    /**
     * Set by stop(), safetyPowerOff() and shutdown(), and cleared again when runFlow starts the
     * next run; while true, chains, loops and waits unwind and the report gets status and verdict
     * "stopped".
     */
    @Volatile private var stop = false      // 停止本次执行
    /**
     * One-shot request that checkPause uses up; the three wait helpers also return at once when it
     * is set, so a step during a wait ends that wait without failing it.
     */
    @Volatile private var step = false      // 单步：执行一块后自动暂停
    /**
     * True after checkPause has let exactly one block through; the next checkPause turns it back
     * into a pause.
     */
    @Volatile private var stepping = false  // 处于单步模式
    /**
     * Once set, execChain, both repeat blocks and every wait stop early, and runFlow reports
     * status "failed" unless stop is also set.
     */
    @Volatile private var failed = false    // 仅由本线程置位 / 清位
    /**
     * Never cleared, so startInternal turns down every start after shutdown().
     */
    @Volatile private var shutdownFlag = false

    /**
     * With a single thread, runFlow state that has no lock or volatile (errorReason, blockCount,
     * mStartedAt) is touched by only one run at a time; the daemon flag keeps the thread from
     * holding the JVM open.
     */
    private val workerThread = Executors.newSingleThreadExecutor { r ->
        Thread(r, "automation-worker").apply { isDaemon = true }
    }
    /**
     * The SupervisorJob means one run that throws does not cancel the scope, so later launches
     * still work.
     */
    private val scope = CoroutineScope(SupervisorJob() + workerThread.asCoroutineDispatcher())

    // ---- 事件流 ----
    private val _blockStarted = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * Carries the id of each block as it starts, or an empty string when the block has none. Every
     * flow here has no replay and 64 extra buffer slots; since tryEmit is used, a value is dropped
     * when nobody is collecting or when a slow collector leaves the buffer full.
     */
    val blockStarted: SharedFlow<String> = _blockStarted.asSharedFlow()

    private val _logText = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * Carries the text of every addEvent call.
     */
    val logText: SharedFlow<String> = _logText.asSharedFlow()

    private val _stateChanged = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * Carries each value passed to setState.
     */
    val stateChanged: SharedFlow<String> = _stateChanged.asSharedFlow()

    private val _verdictChanged = MutableSharedFlow<String>(extraBufferCapacity = 64)
    /**
     * Carries each verdict set by hub_verdict, hub_pass or hub_fail.
     */
    val verdictChanged: SharedFlow<String> = _verdictChanged.asSharedFlow()

    private val _waitProgress = MutableSharedFlow<WaitProgress>(extraBufferCapacity = 64)
    /**
     * Emitted at most once per 200 ms of counted waiting, with seconds left and the total.
     */
    val waitProgress: SharedFlow<WaitProgress> = _waitProgress.asSharedFlow()

    private val _finished = MutableSharedFlow<RunReport>(extraBufferCapacity = 64)
    /**
     * Gets one report each time runFlow reaches its end.
     */
    val finished: SharedFlow<RunReport> = _finished.asSharedFlow()

    // ---- 同步状态 ----
    /** 当前运行状态："idle" / "running" / "paused" / "finished" / "failed" / "stopped" */
    @Volatile private var lastState: String = "idle"
    /** 最近运行报告。 */
    @Volatile private var _lastReport: RunReport? = null

    /** 缓存最近 8 次纸带。 */
    private val recentReportBuffer = ArrayDeque<RunReport>()
    /**
     * Removes an older entry with the same start and finish pair, puts the new one first and trims
     * to eight; a ninth distinct report pushes out the oldest.
     */
    private fun recordRecentReport(r: RunReport) {
        synchronized(recentReportBuffer) {
            recentReportBuffer.removeAll { it.startedAt == r.startedAt && it.finishedAt == r.finishedAt }
            recentReportBuffer.addFirst(r)
            while (recentReportBuffer.size > 8) recentReportBuffer.removeLast()
        }
    }
    /**
     * Copied under the lock so callers can iterate while the worker adds reports; newest first.
     */
    fun recentReports(): List<RunReport> = synchronized(recentReportBuffer) { recentReportBuffer.toList() }
    /** 当前运行控制状态。 */
    fun currentState(): String = when {
        // During a run, a pause or a pending step counts as "paused" whatever lastState holds;
        // otherwise the last state set is returned.
        running -> if (pause || step) "paused" else "running"
        else -> lastState
    }

    private fun setState(s: String) {
        lastState = s
        _stateChanged.tryEmit(s)
    }

    // ---- 执行期状态 ----
    /** 用户主动发起的执行；running 在执行期保持 true（含暂停/单步期间）。 */
    @Volatile private var running = false
    /** 当前选中设备 id。 */
    @Volatile private var deviceId: String = "sim-0001"
    /** 最近一次 [setDeviceId] 的设备；运行中不改 [deviceId]，下次启动时生效。 */
    @Volatile private var selectedDeviceId: String = deviceId

    /** 本次执行所涉通道去重名单；由 startInternal 填入，safetyPowerOff 关掉这些通道电源。 */
    @Volatile private var participating: Set<String> = emptySet()
    /**
     * Reset to "未判定" at the start of each run and overwritten by the verdict blocks; a stopped run
     * reports "stopped" instead.
     */
    @Volatile private var verdict: String = "未判定"
    private var errorReason: String = ""
    /**
     * Locked because currentEvents and safetyPowerOff reach it from threads other than the worker.
     */
    private val events = mutableListOf<String>()
    private val eventLog = mutableListOf<RunEvent>()
    /**
     * Base for each event's offsetSec and the report's elapsed time.
     */
    private var mStartedAt: Instant = Instant.EPOCH
    private var blockCount: Int = 0
    @Volatile private var currentBlockType: String = ""
    /**
     * The zone is attached because an Instant cannot be formatted into clock fields without one.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

    /** 当前判定（运行中可查）。 */
    fun currentVerdict(): String = verdict
    /** 上一次运行的报告。 */
    fun lastReport(): RunReport? = _lastReport

    fun start(program: JsonObject) = startInternal(program, false)

    /** 启动后立即暂停在第一块前。 */
    fun startPaused(program: JsonObject) = startInternal(program, true)

    /**
     * The channel set and device snapshot are taken on the calling thread before the coroutine is
     * queued; running is set first so currentState reports the run straight away.
     */
    private fun startInternal(program: JsonObject, startPaused: Boolean) {
        if (shutdownFlag || running) return
        participating = Automation.collectParticipatingChannels(program)
        running = true
        val devId = selectedDeviceId  // 在调用线程取快照，避免协程线程读状态竞争
        // In this case runFlow does not emit "running", so "paused" stays the visible state.
        if (startPaused) setState("paused")
        scope.launch { runFlow(program, participating, devId, startPaused) }
    }

    /** 改执行目标设备。 */
    fun setDeviceId(id: String) {
        selectedDeviceId = id
        // A run keeps the device it powered; the new one takes effect at the next start.
        if (!running) deviceId = id
    }

    /**
     * Takes effect at the next checkPause, or at the next poll inside a wait, where the worker
     * idles in 20 ms delays.
     */
    fun pause() { pause = true; setState("paused") }

    /**
     * Clears step and stepping as well, so a pending single step is dropped and the run continues
     * freely.
     */
    fun resume() {
        pause = false
        step = false
        stepping = false
        setState("running")
    }

    /**
     * While paused in checkPause, step lets the loop return with stepping true, one block runs,
     * and the next checkPause sees stepping and pauses again.
     */
    fun stepOnce() {
        pause = true
        step = true
        setState("paused")
    }

    /**
     * Only raises the flag; the run ends when the worker next checks it.
     */
    fun stop() { stop = true }

    /**
     * Runs on the caller's thread, alongside the worker. With no run active it switches off
     * everything via powerOffAll; during a run it stops the run and switches off only the
     * participating channels on the run's device.
     */
    fun safetyPowerOff() {
        if (!running) {
            tags.powerOffAll()
            return
        }
        // 只关本次执行涉及的通道。
        addEvent("参与通道安全断电", "warning")
        stop = true
        for (ch in participating) tags.setPower(deviceId, ch, false)
    }

    /**
     * Cancelling the scope ends a running coroutine at its next suspension point, such as a delay;
     * the executor then takes no new tasks.
     */
    fun shutdown() {
        shutdownFlag = true
        stop = true
        scope.cancel()
        workerThread.shutdown()
    }

    // ============================================================
    // 主流程 ——— 在协程线程执行。暂停用 delay 轮询（不阻塞）。
    // ============================================================

    private suspend fun runFlow(program: JsonObject, participating: Set<String>, devId: String, startPaused: Boolean) {
        if (shutdownFlag) return
        // Clears the previous run's flags; step starts equal to startPaused.
        pause = startPaused; stop = false; step = startPaused; failed = false; stepping = false
        verdict = "未判定"; errorReason = ""
        synchronized(events) { events.clear() }
        synchronized(eventLog) { eventLog.clear() }
        blockCount = 0; currentBlockType = ""
        // The run targets the snapshot taken at start, so setDeviceId during the run does not
        // change it.
        deviceId = devId
        mStartedAt = clock.instant()
        if (!startPaused) setState("running")

        // Top-level chains sit at program.blocks.blocks; if that path is missing the run finishes
        // at once with zero blocks.
        val chain = ((program["blocks"] as? JsonObject)?.get("blocks") as? JsonArray) ?: JsonArray(emptyList())
        for (top in chain) {
            // Entries that are not objects are skipped.
            val block = top as? JsonObject ?: continue
            execChain(block)
            if (stop || shutdownFlag || failed) break
        }

        val finishedAt = clock.instant()
        // stop takes priority: if a safety power-off lands while a wait is timing out, the report
        // says "stopped", not "failed".
        val finalVerdict = if (stop) "stopped" else verdict
        val status = when {
            stop -> "stopped"
            failed -> "failed"
            else -> "finished"
        }
        // elapsed is milliseconds over 1000, so 1534 ms gives 1.534.
        val report = RunReport(
            verdict = finalVerdict,
            status = status,
            errorReason = errorReason,
            elapsed = Duration.between(mStartedAt, finishedAt).toMillis() / 1000.0,
            events = synchronized(events) { events.toList() },
            eventLog = synchronized(eventLog) { eventLog.toList() },
            startedAt = mStartedAt.toString(),
            finishedAt = finishedAt.toString(),
            blockCount = blockCount,
        )
        _lastReport = report
        recordRecentReport(report)
        // A start accepted after this line queues its runFlow behind this one on the single
        // thread, so it cannot reset state before the report is emitted.
        running = false
        setState(report.status)
        _finished.tryEmit(report)
    }

    // ============================================================
    // 解释器
    // ============================================================

    private suspend fun execChain(block: JsonObject) {
        // An empty object marks the end of a chain; the flags are checked before each block so a
        // failure deep in a nested chain unwinds every level.
        var b: JsonObject? = block
        while (b != null && b.isNotEmpty()) {
            if (stop || shutdownFlag || failed) return
            execBlock(b)
            b = nextBlock(b).takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Returns an empty object when there is no next link, which execChain treats as the end.
     */
    private fun nextBlock(b: JsonObject): JsonObject {
        val nx = b["next"] as? JsonObject ?: return JsonObject(emptyMap())
        return nx["block"] as? JsonObject ?: JsonObject(emptyMap())
    }

    /**
     * An absent input gives an empty object, which eval turns into 0.0 and execChain runs as
     * nothing.
     */
    private fun inputBlock(b: JsonObject, name: String): JsonObject {
        val inputs = b["inputs"] as? JsonObject ?: return JsonObject(emptyMap())
        val input = inputs[name] as? JsonObject ?: return JsonObject(emptyMap())
        // 优先 block，其次 shadow，都没有则为空
        val blk = input["block"] as? JsonObject
        if (blk != null) return blk
        return input["shadow"] as? JsonObject ?: JsonObject(emptyMap())
    }

    /**
     * Records the text plus a RunEvent with the wall-clock time, seconds since the run started,
     * the current block type and blockCount as step; an event 2.5 s into the run gets offsetSec
     * 2.5.
     */
    private fun addEvent(text: String, level: String = "info") {
        synchronized(events) { events.add(text) }
        val nowInst = clock.instant()
        val ts = timeFmt.format(nowInst)
        val rel = Duration.between(mStartedAt, nowInst).toMillis() / 1000.0
        synchronized(eventLog) {
            eventLog.add(RunEvent(
                time = ts, offsetSec = rel, level = level,
                blockType = currentBlockType, step = blockCount,
                text = text,
            ))
        }
        _logText.tryEmit(text)
    }

    fun currentEvents(): List<String> = synchronized(events) { events.toList() }

    /**
     * Uses the field set filled by startInternal and the run's current device.
     */
    private suspend fun powerOffParticipants() {
        for (ch in participating) tags.setPower(deviceId, ch, false)
    }

    private suspend fun checkPause() {
        // A step pending on entry lets this block run and marks stepping so the following block
        // stops.
        if (step) {
            step = false
            pause = false
            stepping = true
            return
        }
        // The previous block was a single step, so the pause is re-armed here.
        if (stepping) {
            stepping = false
            pause = true
        }
        // Polls every 20 ms; leaves on resume, a new step, stop, shutdown or failure.
        while (pause && !stop && !shutdownFlag && !failed) {
            if (step) {
                step = false
                pause = false
                stepping = true
                return
            }
            kotlinx.coroutines.delay(20)
        }
        // Reached after a resume or an abort, so no step state carries over.
        step = false
        stepping = false
    }

    /**
     * Counts only unpaused 20 ms ticks, so time spent paused lengthens the wait; 1.5 s gives 1500
     * ms, 75 ticks, with progress every 10 ticks. Zero or negative seconds skip the loop, and
     * running out never fails the run.
     */
    private suspend fun waitSeconds(sec: Double, detail: String) {
        val totalMs = (sec * 1000).toLong()
        var elapsedMs = 0L
        var lastProgress = 0L
        while (elapsedMs < totalMs) {
            if (stop || shutdownFlag || failed || step) return
            if (pause) { kotlinx.coroutines.delay(20); continue }
            kotlinx.coroutines.delay(20)
            elapsedMs += 20
            if (elapsedMs - lastProgress >= 200) {
                _waitProgress.tryEmit(WaitProgress(detail, (totalMs - elapsedMs) / 1000.0, totalMs / 1000.0))
                lastProgress = elapsedMs
            }
        }
    }

    // ============================================================
    // 积木求值，返回 Double（bool 用 0/1）
    // ============================================================

    private fun eval(b: JsonObject): Double {
        // Unknown types and empty blocks give 0.0; every boolean result is 1.0 or 0.0.
        if (b.isEmpty()) return 0.0
        val type = (b["type"] as? JsonPrimitive)?.contentOrNull ?: ""
        val fields = b["fields"] as? JsonObject ?: JsonObject(emptyMap())

        return when (type) {
            "hub_channel_state" -> {
                val ch = stringField(fields, "CHANNEL")
                val want = stringField(fields, "STATE") == "on"
                // Yields 1.0 when the channel's on-state matches STATE; any STATE other than "on"
                // is compared against off.
                if (tags.isChannelOn(deviceId, ch) == want) 1.0 else 0.0
            }
            "hub_sensor" -> {
                val metric = stringField(fields, "METRIC")
                val ch = stringField(fields, "CHANNEL")
                // "is_on" is answered from the channel state; any other metric goes to
                // tags.measurement.
                if (metric == "is_on") {
                    if (tags.isChannelOn(deviceId, ch)) 1.0 else 0.0
                } else {
                    tags.measurement(deviceId, ch, metric)
                }
            }
            "hub_usb_match" -> {
                val ch = stringField(fields, "CHANNEL")
                val match = stringField(fields, "MATCH")
                val value = stringField(fields, "VALUE")
                val info = tags.usbDevice(deviceId, ch)
                if (UsbMatcher.matches(info, match, value)) 1.0 else 0.0
            }
            "logic_compare" -> {
                // Both operands are evaluated first; with A 3.0, B 5.0 and OP "LT" the result is
                // 1.0, and an unknown OP gives 0.0.
                val a = eval(inputBlock(b, "A"))
                val o = eval(inputBlock(b, "B"))
                val op = stringField(fields, "OP")
                when (op) {
                    "EQ" -> if (a == o) 1.0 else 0.0
                    "NEQ" -> if (a != o) 1.0 else 0.0
                    "LT" -> if (a < o) 1.0 else 0.0
                    "LTE" -> if (a <= o) 1.0 else 0.0
                    "GT" -> if (a > o) 1.0 else 0.0
                    "GTE" -> if (a >= o) 1.0 else 0.0
                    else -> 0.0
                }
            }
            "logic_operation" -> {
                // Any nonzero value counts as true; both sides are evaluated before the operator
                // is applied.
                val a = eval(inputBlock(b, "A")) != 0.0
                val o = eval(inputBlock(b, "B")) != 0.0
                val op = stringField(fields, "OP")
                val r = when (op) {
                    "AND" -> a && o
                    "OR" -> a || o
                    else -> false
                }
                if (r) 1.0 else 0.0
            }
            "logic_negate" -> {
                val a = eval(inputBlock(b, "BOOL")) != 0.0
                if (!a) 1.0 else 0.0
            }
            "logic_boolean" -> if (stringField(fields, "BOOL") == "TRUE") 1.0 else 0.0
            "math_number" -> numberField(fields, "NUM")
            else -> 0.0
        }
    }

    // ============================================================
    // 等待积木
    // ============================================================

    private suspend fun waitUsb(mode: String, channel: String, match: String,
                                value: String, timeout: Double) {
        // Only the text differs between modes; the generation test below is what sets reenumerate
        // apart.
        val detail = if (mode == "reenumerate") "重新枚举" else "已枚举"
        val matchLabel = when (match) {
            "vidpid" -> "VID:PID $value"
            "serial" -> "序列号 $value"
            "product" -> "产品名称 $value"
            "any" -> "任意设备"
            else -> match
        }
        val detailLabel = "等待 USB $detail · $channel · $matchLabel"
        addEvent("$detailLabel · 超时 $timeout 秒")
        // Taken before polling, so in reenumerate mode a device already present at the start does
        // not count until the generation rises above this value.
        val baseline = tags.usbGeneration(deviceId, channel)
        val totalMs = (timeout * 1000).toLong()
        var elapsedMs = 0L
        var lastProgress = 0L
        var stepped = false
        var matched = false

        // Polls every 50 ms and counts only unpaused polls; a 10 s timeout allows 200 polls. A
        // timeout of zero or less skips the loop, so the block fails at once.
        while (elapsedMs < totalMs && !stop && !shutdownFlag && !failed) {
            if (step) { stepped = true; break }
            if (pause) { kotlinx.coroutines.delay(20); continue }
            val usb = tags.usbDevice(deviceId, channel)
            val ok = UsbMatcher.matches(usb, match, value)
            // 重新枚举模式下还须代数增长
            val gate = mode != "reenumerate" || tags.usbGeneration(deviceId, channel) > baseline
            if (ok && gate) { matched = true; break }
            kotlinx.coroutines.delay(50)
            elapsedMs += 50
            if (elapsedMs - lastProgress >= 200) {
                _waitProgress.tryEmit(WaitProgress(detailLabel, (totalMs - elapsedMs) / 1000.0, totalMs / 1000.0))
                lastProgress = elapsedMs
            }
        }

        // A match or a single step returns without error; a stop, shutdown or earlier failure
        // returns without recording a timeout.
        if (stepped || matched) return
        if (stop || shutdownFlag || failed) return

        // Only a true timeout reaches here: it fails the run and switches off the participating
        // channels.
        failed = true
        errorReason = "等待 USB $detail 超时（$timeout 秒）"
        addEvent(errorReason, "error")
        powerOffParticipants()
    }

    /**
     * Works like waitUsb with an evaluated condition; with a timeout of zero or less the condition
     * is never checked and the block fails at once.
     */
    private suspend fun waitUntil(cond: JsonObject, timeout: Double, detail: String) {
        val totalMs = (timeout * 1000).toLong()
        var elapsedMs = 0L
        var lastProgress = 0L
        var immediateTruth = false
        var stepped = false
        while (elapsedMs < totalMs && !stop && !shutdownFlag && !failed) {
            if (step) { stepped = true; break }
            if (pause) { kotlinx.coroutines.delay(20); continue }
            if (eval(cond) != 0.0) { immediateTruth = true; break }
            kotlinx.coroutines.delay(50)
            elapsedMs += 50
            if (elapsedMs - lastProgress >= 200) {
                _waitProgress.tryEmit(WaitProgress(detail, (totalMs - elapsedMs) / 1000.0, totalMs / 1000.0))
                lastProgress = elapsedMs
            }
        }

        if (stepped || immediateTruth) return
        if (stop || shutdownFlag || failed) return

        failed = true
        errorReason = "条件成立超时（$timeout 秒）"
        addEvent(errorReason, "error")
        powerOffParticipants()
    }

    // ============================================================
    // 积木分派
    // ============================================================

    private suspend fun execBlock(block: JsonObject) {
        // Runs before every block, nested ones included, so pause and step act at block
        // granularity.
        checkPause()
        if (stop || shutdownFlag || failed) return

        val type = (block["type"] as? JsonPrimitive)?.contentOrNull ?: ""
        val id = (block["id"] as? JsonPrimitive)?.contentOrNull ?: ""
        // 用 tryEmit 发事件，不挂起执行线程。
        currentBlockType = type
        _blockStarted.tryEmit(id)
        // Counts every dispatched block, including nested and unknown ones; addEvent stores it as
        // step.
        blockCount++
        val fields = block["fields"] as? JsonObject ?: JsonObject(emptyMap())

        when (type) {
            "hub_start" -> addEvent("开始运行")

            "hub_power" -> {
                val channel = stringField(fields, "CHANNEL")
                val mode = stringField(fields, "MODE")
                val on = mode == "on"
                // Only switching a channel on requires it to be online; switching off is always
                // sent.
                if (on && !tags.isChannelOnline(deviceId, channel)) {
                    failed = true
                    errorReason = "通道 $channel 已离线"
                    addEvent(errorReason)
                    powerOffParticipants()
                    return
                }
                tags.setPower(deviceId, channel, on)
                addEvent("通道 $channel ${if (on) "上电" else "断电"}")
            }

            "hub_wait_usb" -> {
                val mode = stringField(fields, "MODE")
                val channel = stringField(fields, "CHANNEL")
                val match = stringField(fields, "MATCH")
                val value = stringField(fields, "VALUE")
                val timeout = numberField(fields, "TIMEOUT")
                waitUsb(mode, channel, match, value, timeout)
            }

            "hub_wait" -> {
                val sec = numberField(fields, "SECONDS")
                val detail = "等待 ${sec} 秒"
                addEvent(detail)
                waitSeconds(sec, detail)
            }

            "controls_if" -> {
                // Only IF0, DO0 and ELSE are read.
                val cond = inputBlock(block, "IF0")
                val truth = eval(cond) != 0.0
                if (!truth) {
                    val elseChain = inputBlock(block, "ELSE")
                    if (elseChain.isNotEmpty()) execChain(elseChain)
                } else {
                    val doChain = inputBlock(block, "DO0")
                    execChain(doChain)
                }
            }

            "controls_repeat_ext" -> {
                // TIMES is evaluated once and must lie in 1..10000; a fractional count truncates,
                // so 2.9 runs twice.
                val v = eval(inputBlock(block, "TIMES"))
                if (v < 1 || v > 10000) {
                    failed = true
                    errorReason = "重复次数越界（$v，须在 1–10000）"
                    addEvent(errorReason)
                    powerOffParticipants()
                    return
                }
                val times = v.toInt()
                val body = inputBlock(block, "DO")
                for (i in 0 until times) {
                    if (stop || shutdownFlag || failed) return
                    execChain(body)
                }
            }

            "hub_wait_until" -> {
                val timeout = numberField(fields, "TIMEOUT")
                val cond = inputBlock(block, "CONDITION")
                val detail = "等待直到条件成立"
                addEvent("$detail（最多 ${timeout} 秒）")
                waitUntil(cond, timeout, detail)
            }

            "hub_repeat_forever" -> {
                addEvent("无限重复")
                val body = inputBlock(block, "DO")
                // Leaves only through stop, shutdown or failure.
                while (true) {
                    if (stop || shutdownFlag) return
                    if (failed) return
                    execChain(body)
                }
            }

            "hub_safety_off" -> {
                // Switches off the channels without stopping or failing the run, so following
                // blocks still execute.
                addEvent("参与通道安全断电")
                powerOffParticipants()
            }

            "hub_verdict" -> {
                // Any string is accepted as the verdict and becomes the report's verdict unless
                // the run is stopped.
                val r = stringField(fields, "RESULT")
                verdict = r
                _verdictChanged.tryEmit(r)
                addEvent("判定 $r")
            }

            "hub_pass" -> {
                verdict = "PASS"
                _verdictChanged.tryEmit("PASS")
                addEvent("判定 PASS")
            }

            "hub_fail" -> {
                verdict = "FAIL"
                _verdictChanged.tryEmit("FAIL")
                addEvent("判定 FAIL")
            }

            "hub_log" -> {
                val text = stringField(fields, "TEXT")
                addEvent("日志: $text")
            }
        }
    }

    /**
     * Missing or non-primitive fields read as an empty string.
     */
    private fun stringField(obj: JsonObject, key: String): String =
        (obj[key] as? JsonPrimitive)?.contentOrNull ?: ""

    /**
     * Missing or non-numeric values read as 0.0, which makes a wait zero-length and a timed wait
     * fail immediately.
     */
    private fun numberField(obj: JsonObject, key: String): Double =
        (obj[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0

    private fun intField(obj: JsonObject, key: String): Int =
        (obj[key] as? JsonPrimitive)?.intOrNull ?: 0
}
