/*
 * Runs a power schedule for one device's channels. start copies and normalizes a plan, then a
 * coroutine advances a virtual clock by 0.02 s per 20 ms tick and, for each track, finds the
 * segment covering the track's local time. It calls setPower only on a track's first tick or when
 * that track's on state changes. pause, resume, stop, fail and shutdown reach the loop only
 * through volatile flags it polls each tick. State changes, power actions and the playhead go to
 * flows for the UI, and finish completes the deferred that awaitFinished waits on.
 */
package com.talvifen.hub.core.timeline

import com.talvifen.hub.core.TagDatabase
import kotlin.math.floor
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 时间轴引擎：
 * - 按轨道片段区间在每次 Tick 上 setPower
 * - 暂停 / 恢复 / 停止 / 故障断电 / 结束回调
 * - TotalDuration：播完 duration 秒后收尾
 * - LoopCount：播完 loopCount 个完整周期后收尾
 */
class TimelineEngine(private val tags: TagDatabase) {

    // ── UI 层可订阅事件 ──
    private val _playheadChanged = MutableSharedFlow<Double>(extraBufferCapacity = 64)
    /**
     * tryEmit never suspends the loop; if a slow subscriber leaves the 64-slot buffer full, the
     * value is dropped rather than delivered late.
     */
    val playheadChanged: SharedFlow<Double> = _playheadChanged.asSharedFlow()

    /**
     * Each value is device id, channel id and the new on state.
     */
    private val _trackStateChanged = MutableSharedFlow<Triple<String, String, Boolean>>(extraBufferCapacity = 64)
    val trackStateChanged: SharedFlow<Triple<String, String, Boolean>> = _trackStateChanged.asSharedFlow()

    private val _actionIssued = MutableSharedFlow<ActionEv>(extraBufferCapacity = 64)
    val actionIssued: SharedFlow<ActionEv> = _actionIssued.asSharedFlow()

    private val _eventLogged = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val eventLogged: SharedFlow<String> = _eventLogged.asSharedFlow()

    private val _stateChanged = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val stateChanged: SharedFlow<String> = _stateChanged.asSharedFlow()

    private val _finished = MutableSharedFlow<Report>(extraBufferCapacity = 64)
    val finished: SharedFlow<Report> = _finished.asSharedFlow()

    /**
     * Holds "idle" before the first start, then "running", "paused" or "finished".
     */
    private val _state = MutableStateFlow("idle")
    val state: StateFlow<String> = _state.asStateFlow()

    // ── UI 层快照 ──
    private val _playhead = MutableStateFlow(-1.0)
    val playhead: StateFlow<Double> = _playhead.asStateFlow()

    private val _actions = MutableStateFlow<List<ActionEv>>(emptyList())
    val actions: StateFlow<List<ActionEv>> = _actions.asStateFlow()

    private val _report = MutableStateFlow<Report?>(null)
    val report: StateFlow<Report?> = _report.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A new deferred replaces this one on every start, so awaitFinished waits on the most recent
     * run.
     */
    @Volatile private var done: CompletableDeferred<Report>? = null

    /**
     * These flags are written from callers' threads and read by the loop coroutine; volatile makes
     * a write visible at the loop's next poll.
     */
    @Volatile private var paused = false
    @Volatile private var stopped = false
    @Volatile private var failed = false
    @Volatile private var shuttingDown = false
    @Volatile private var failReason = ""

    fun start(plan: Plan, followHardware: Boolean = true) {
        // A second start while running or paused is ignored, but a finished or idle engine may
        // start again.
        if (_state.value == "running" || _state.value == "paused") return
        _state.value = "running"
        _playhead.value = -1.0
        _actions.value = emptyList()
        _report.value = null
        paused = false; stopped = false; failed = false
        failReason = ""
        val d = CompletableDeferred<Report>()
        done = d

        scope.launch {
            // If shutdown came first, the run ends without calling finish, so its deferred never
            // completes.
            if (shuttingDown) return@launch
            // 不可变语义：复制输入
            val p = plan.copy(
                tracks = plan.tracks.map { tr ->
                    tr.copy(segments = tr.segments.map { it.copy() }.toMutableList())
                }.toMutableList(),
            )
            p.normalize()
            val events = mutableListOf<String>()
            val cycle = p.planLength()
            // A plan with no positive cycle length finishes at once with reason no_segment and 0
            // elapsed seconds.
            if (cycle <= 0.0) { finish(d, "no_segment", 0.0, events) ; return@launch }

            // For example, loopCount 3 with a 10 s cycle gives a 30 s limit; any other stop mode
            // uses -1, which runs until stopped.
            val limit = when (p.stop) {
                Plan.Stop.TotalDuration -> p.duration
                Plan.Stop.LoopCount -> p.loopCount * cycle
                else -> -1.0
            }
            setState("running")

            val dt = 0.02
            // Both maps are keyed by track index; engaged records whether a command has been sent
            // for that track yet.
            val lastStates = HashMap<Int, Boolean>() // index -> last on state
            val engaged = HashMap<Int, Boolean>()
            var pauseNoted = false
            var acc = 0.0

            while (!stopped && !shuttingDown) {
                // acc is not advanced here, so virtual time freezes while paused.
                while (paused && !stopped && !shuttingDown) {
                    if (!pauseNoted) { setState("paused"); pauseNoted = true }
                    delay(20)
                }
                if (pauseNoted && !paused) { setState("running"); pauseNoted = false }

                // Tested before each tick, so a 1.0 s limit ends after about 50 ticks of 0.02 s.
                if (limit >= 0.0 && acc >= limit) break

                for (i in p.tracks.indices) {
                    val t = p.tracks[i]
                    val len = t.length(); if (len <= 0.0) continue
                    // TotalDuration clamps at the track length, while other modes wrap, e.g. acc
                    // 12.5 and len 5 give 2.5.
                    val localT = if (p.stop == Plan.Stop.TotalDuration) min(acc, len)
                                 else (acc - floor(acc / len) * len)
                    // 找到当前片段
                    val seg = t.segments.firstOrNull { localT >= it.startTime && localT < it.endTime }
                    val on = seg?.state == Segment.State.On
                    val prev = lastStates[i] ?: false; val engagedPrev = engaged[i] ?: false
                    // The !engagedPrev test forces a command on the first tick even for off,
                    // giving each track with positive length an explicit starting state.
                    if (!engagedPrev || prev != on) {
                        if (followHardware) tags.setPower(p.deviceId, t.channelId, on)
                        lastStates[i] = on; engaged[i] = true
                        val msg = "轨道 ${t.channelId} ${if (on) "上电" else "断电"} @${"%.2f".format(localT)}s"
                        events += msg; _eventLogged.tryEmit(msg)
                        _trackStateChanged.tryEmit(Triple(p.deviceId, t.channelId, on))
                        // The action is stamped with global elapsed time acc, not the track-local
                        // time in the log message.
                        record(ActionEv(p.deviceId, t.channelId, on, acc))
                    }
                }

                // Same clamp-or-wrap rule as the tracks, using the whole plan's cycle.
                val ph = if (p.stop == Plan.Stop.TotalDuration) min(acc, cycle) else acc - floor(acc / cycle) * cycle
                _playhead.value = ph
                _playheadChanged.tryEmit(ph)

                delay(20)
                acc += dt
            }

            // failed is checked first because fail also sets stopped.
            val reason = when {
                failed -> if (failReason.isEmpty()) "device_disconnect" else failReason
                stopped -> "user_stop"
                else -> "normal"
            }
            // 结束动作：断电收尾
            if (reason == "normal" && p.completionPolicy == Plan.CompletionPolicy.PowerOffAll) {
                powerOffParticipating(p, lastStates, engaged, events, acc, followHardware)
            } else if (failed && p.failurePolicy == Plan.FailurePolicy.SafePowerOff) {
                powerOffParticipating(p, lastStates, engaged, events, acc, followHardware)
            }
            finish(d, reason, acc, events)
        }
    }

    /** 关闭所有有片段的轨道；已确认处于断电状态的轨道跳过。 */
    private fun powerOffParticipating(
        p: Plan,
        lastStates: HashMap<Int, Boolean>,
        engaged: HashMap<Int, Boolean>,
        events: MutableList<String>,
        acc: Double,
        followHardware: Boolean,
    ) {
        for (i in p.tracks.indices) {
            val t = p.tracks[i]; if (t.segments.isEmpty()) continue
            // Only tracks already commanded off are skipped; tracks that have segments but were
            // never engaged still receive an off command.
            if ((engaged[i] ?: false) && !(lastStates[i] ?: false)) continue
            if (followHardware) tags.setPower(p.deviceId, t.channelId, false)
            lastStates[i] = false; engaged[i] = true
            val msg = "轨道 ${t.channelId} 断电（收尾策略）"
            events += msg; _eventLogged.tryEmit(msg)
            _trackStateChanged.tryEmit(Triple(p.deviceId, t.channelId, false))
            record(ActionEv(p.deviceId, t.channelId, false, acc))
        }
    }

    private fun setState(value: String) {
        _state.value = value
        _stateChanged.tryEmit(value)
    }

    private fun record(ev: ActionEv) {
        // Keeps only the newest 500 actions.
        _actions.value = (_actions.value + ev).let { if (it.size > 500) it.takeLast(500) else it }
        _actionIssued.tryEmit(ev)
    }

    private fun finish(d: CompletableDeferred<Report>, reason: String, elapsed: Double, events: List<String>) {
        _playhead.value = -1.0
        setState("finished")
        val rep = Report(reason, elapsed, events.toList())
        _report.value = rep
        _finished.tryEmit(rep)
        // complete is a no-op if the deferred is already done, so d completes with the first
        // report only.
        d.complete(rep)
    }

    /**
     * pause is accepted only while running, and resume only while paused.
     */
    fun pause() { if (_state.value != "running") return; paused = true; setState("paused") }
    fun resume() { if (_state.value != "paused") return; paused = false; setState("running") }
    fun stop() { stopped = true }
    /**
     * Setting stopped as well makes the loop exit at its next check with the given reason.
     */
    fun fail(reason: String = "device_disconnect") { failReason = reason; failed = true; stopped = true }

    /** 一键断电全部。 */
    fun safetyPowerOff() { tags.powerOffAll() }

    /**
     * Cancelling the scope ends a run at its next delay without calling finish.
     */
    fun shutdown() { shuttingDown = true; stopped = true; scope.cancel() }

    /** 等待引擎收尾并取得结束报告。 */
    suspend fun awaitFinished(): Report = done?.await() ?: CompletableDeferred<Report>().await()
}
