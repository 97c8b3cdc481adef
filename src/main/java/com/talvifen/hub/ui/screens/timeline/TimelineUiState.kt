/*
 * Holds the observable state of a multi-track timeline editor and applies every edit to a Core
 * Plan as a copy-modify-replace step, so each edit installs a fresh Plan instance in the Compose
 * state. Undo snapshots are taken on discrete actions, once per gesture
 * (beginGestureDrag/endGestureDrag) or once per field session (beginFieldSession/endFieldSession).
 * Continuous edits such as dragSegment and setSegmentStart push nothing themselves and rely on
 * those sessions. Checking, the preview/run snapshot and the key-based status bar share this
 * state, and selection is re-validated after edits that can drop segments or tracks.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.timeline.ActionEv
import com.talvifen.hub.core.timeline.CheckResult
import com.talvifen.hub.core.timeline.Plan
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.core.timeline.setBoundary
import com.talvifen.hub.core.timeline.checkPlan
import com.talvifen.hub.core.timeline.Track
import com.talvifen.hub.ui.AppLanguage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt


/**
 * 时间轴页面的可观察状态容器（多通道轨道、选区、engineState 状态机、运行快照、
 * 问题列表、工作台展开状态五大块）。把 mutation/undo/gesture-session/check 语义
 * 从 Composable 中抽出来放进纯可单测的类；直接持有 Core 的 `Plan`。
 */
class TimelineUiState(
    initialPlan: Plan,
    snapStep: Double = 0.1,
    zoomPercent: Int = 100,
    railWidth: Float = 200f,
    workbenchExpanded: Boolean = false,
    workbenchUserAdjusted: Boolean = false,
    activeTab: TimelineTab = TimelineTab.Details,
    selTrack: Int = -1,
    selSegment: Int = -1,
) {
    // ── 构造时可指定初值 ────────────────
    var plan: Plan by mutableStateOf(initialPlan)
    /**
     * Both indices are -1 when nothing is selected; hasSelection re-checks them against the
     * current plan rather than trusting them.
     */
    var selTrack: Int by mutableIntStateOf(selTrack)
    var selSegment: Int by mutableIntStateOf(selSegment)

    /**
     * Clamped only here and in zoomAround, so direct assignment can leave the 50–200 range.
     */
    var zoomPercent: Int by mutableIntStateOf(zoomPercent.coerceIn(50, 200))
    var snapStep: Double by mutableDoubleStateOf(snapStep)
    /**
     * Clamped at construction to 160–260; for example, 300f becomes 260f.
     */
    var railWidth: Float by mutableStateOf(railWidth.coerceIn(160f, 260f))
    var workbenchExpanded: Boolean by mutableStateOf(workbenchExpanded)
    var workbenchUserAdjusted: Boolean by mutableStateOf(workbenchUserAdjusted)
    var activeTab: TimelineTab by mutableStateOf(activeTab)

    // ── 固定初值 ────────────────────────────
    var durationByEnd: Boolean by mutableStateOf(false)
    var focusDurationTick: Int by mutableIntStateOf(0)
    var drawerOpen: Boolean by mutableStateOf(false)
    var sheetTab: TimelineTab? by mutableStateOf(null)
    /**
     * Filled by check and updateProblemsSilently, each entry carrying the channel index parsed
     * from its message.
     */
    var problems: List<TimelineProblem> by mutableStateOf(emptyList())

    // ── engineState 状态机 ────────────────────────────────────
    var engineState: String by mutableStateOf("idle")
    /** `playhead` 绝对秒；`-1` 表示无运行场景。 */
    var playhead: Double by mutableDoubleStateOf(-1.0)
    /** 画布上绘制的播放头，即 [playhead]。 */
    val canvasPlayhead: Double get() = playhead
    /**
     * Capped at the last 500 events by appendPreviewEvent and rehydratePreview.
     */
    var previewEvents: List<PreviewEvent> by mutableStateOf(emptyList())
    /**
     * expectedActions is the announced total for a run, while issuedActions counts every action
     * appended or rehydrated, including ones trimmed from previewEvents.
     */
    var expectedActions: Int by mutableIntStateOf(0)
    var issuedActions: Int by mutableIntStateOf(0)
    /** 当前预览/运行快照的来源 key。 */
    var runSourceKey: String by mutableStateOf("TimelinePage.k640d3e81")

    // ── 状态栏文案 key 协议（见 [statusText]）──────
    var statusKey: String by mutableStateOf("TimelinePage.kb796f2d4")
    var statusArg1: String? by mutableStateOf(null)
    var statusArg1IsKey: Boolean by mutableStateOf(false)
    var statusArg2: String? by mutableStateOf(null)
    /**
     * 预格式化、不可翻译的状态文本。若非 null，[statusText]
     * 直接返回它、不走 key。
     */
    var statusRaw: String? by mutableStateOf(null)

    /**
     * Set by both setStatus and setRawStatus, so the tone follows whichever was called last.
     */
    var statusTone: StatusTone by mutableStateOf(StatusTone.Neutral)

    /** 撤销栈，上限 50 步（超出丢最早一步）。 */
    internal val undoStack = ArrayDeque<Plan>()

    /**
     * True after any pushUndo until undo drains the stack or resetForDevice clears it.
     */
    val canUndo: Boolean get() = undoStack.isNotEmpty()
    /**
     * Only "running" and "paused" count as busy; "idle" and "finished" do not.
     */
    val busy: Boolean get() = engineState == "running" || engineState == "paused"

    /**
     * Guards against stale indices: after a plan swap, selTrack may point past the track list, and
     * this becomes false instead of throwing.
     */
    val hasSelection: Boolean
        get() = selTrack in plan.tracks.indices &&
            selSegment in plan.tracks[selTrack].segments.indices

    fun selectedSegment(): Segment? =
        if (hasSelection) plan.tracks[selTrack].segments[selSegment] else null

    /**
     * A raw text wins outright; otherwise arg1 is translated when flagged as a key, and missing
     * args become empty strings before formatting.
     */
    fun statusText(lang: AppLanguage): String {
        statusRaw?.let { return it }
        val a1 = statusArg1?.let { if (statusArg1IsKey) timelineTextFor(it, lang) else it }
        return formatTimeline(statusKey, lang, a1 ?: "", statusArg2 ?: "")
    }

    /**
     * Clears statusRaw so the key path takes effect again; setRawStatus does not reset the key
     * fields, which resurface once raw is cleared.
     */
    fun setStatus(
        key: String,
        tone: StatusTone,
        arg1: String? = null,
        arg1IsKey: Boolean = false,
        arg2: String? = null,
    ) {
        statusKey = key
        statusTone = tone
        statusArg1 = arg1
        statusArg1IsKey = arg1IsKey
        statusArg2 = arg2
        statusRaw = null
    }

    /** 写入预格式化、不可翻译的状态文本。 */
    fun setRawStatus(text: String, tone: StatusTone) {
        statusRaw = text
        statusTone = tone
    }

    // ------------------------------------------------------------------ undo
    fun pushUndo() {
        // Stores a deep copy, because the live plan will be replaced or mutated by later edits.
        // When a 51st entry is added, the oldest one is dropped.
        undoStack.addLast(deepCopyPlan(plan))
        while (undoStack.size > 50) undoStack.removeFirst()
    }

    // ------------------------------------------------------------------ 手势会话
    private var gestureActive = false
    @Suppress("unused")
    fun beginGestureDrag() {
        // Re-entrant begin calls are ignored, so one drag yields exactly one undo step.
        if (gestureActive) return
        gestureActive = true
        pushUndo()
        // Freezes the visible span: effectiveSpan returns dragSpan while it is set, so the canvas
        // scale stays fixed as plan length changes mid-drag.
        dragSpan = effectiveSpan()
    }
    fun endGestureDrag() {
        if (!gestureActive) return
        gestureActive = false
        dragSpan = null
        // dragSegment and dragBoundary skip normalize, so the plan is normalized once here when
        // the gesture ends.
        val p = deepCopyPlan(plan)
        p.normalize()
        plan = p
        ensureSelectionValid()
    }

    private var fieldSessionKey: String? = null
    fun beginFieldSession(key: String) {
        // Repeated calls with the same key push nothing, which collapses a burst of keystrokes in
        // one field into a single undo step. A different key starts a new step.
        if (fieldSessionKey == key) return
        fieldSessionKey = key
        pushUndo()
    }
    fun endFieldSession() { fieldSessionKey = null }

    internal var dragSpan: Double? = null

    // ------------------------------------------------------------------ 选择
    fun selectSegment(track: Int, segment: Int) {
        // Out-of-range indices are ignored and leave the current selection untouched.
        if (track !in plan.tracks.indices) return
        if (segment !in plan.tracks[track].segments.indices) return
        val wasSame = (track == selTrack && segment == selSegment)
        selTrack = track
        selSegment = segment
        durationByEnd = false
        activeTab = TimelineTab.Details
        // Reselecting the same segment keeps the user's workbench collapse choice, but it still
        // forces the Details tab.
        if (!wasSame) {
            workbenchExpanded = true
            workbenchUserAdjusted = false
        }
    }

    fun clearSelection() {
        selTrack = -1
        selSegment = -1
        durationByEnd = false
        workbenchExpanded = false
        workbenchUserAdjusted = false
    }

    fun collapseWorkbench() {
        workbenchExpanded = false
        workbenchUserAdjusted = true
    }

    fun expandWorkbench() {
        workbenchExpanded = true
        workbenchUserAdjusted = false
    }

    // ------------------------------------------------------------------ mutation
    fun undo() {
        if (undoStack.isEmpty()) return
        // The restored snapshot replaces the plan outright. Selection and any open gesture or
        // field session are reset, so the next edit pushes a fresh undo entry.
        plan = undoStack.removeLast()
        clearSelection()
        dragSpan = null
        gestureActive = false
        fieldSessionKey = null
        setStatus("TimelinePage.k16d0dc8f", StatusTone.Success)
    }

    fun setSegmentState(track: Int, segment: Int, on: Boolean) {
        if (track !in plan.tracks.indices) return
        if (segment !in plan.tracks[track].segments.indices) return
        pushUndo()
        val p = deepCopyPlan(plan)
        // Only the state flips; normalize may then reshape the track, so the selection is
        // re-validated afterwards.
        p.tracks[track].segments[segment].state = if (on) Segment.State.On else Segment.State.Off
        p.normalize()
        plan = p
        ensureSelectionValid()
    }

    fun setSegmentStart(track: Int, segment: Int, value: Double) {
        if (track !in plan.tracks.indices) return
        if (segment !in plan.tracks[track].segments.indices) return
        // Index 0 returns early, so the first segment's start cannot be moved through this path.
        if (segment <= 0) return
        val p = deepCopyPlan(plan)
        // The snapped value and minDuration are handed to setBoundary for boundary index
        // `segment`, which is the start of that segment.
        setBoundary(p.tracks[track], segment, TimelineGeometry.snap(value, snapStep), minDuration())
        p.normalize()
        plan = p
        ensureSelectionValid()
    }

    fun setSegmentDuration(track: Int, segment: Int, duration: Double) {
        if (track !in plan.tracks.indices) return
        if (segment !in plan.tracks[track].segments.indices) return
        val p = deepCopyPlan(plan)
        // The end boundary is derived from the start plus at least minDuration. With start 2.0,
        // duration 0.05 and snapStep 0.1, the value passed is 2.1, at boundary index segment + 1.
        val endBoundary = p.tracks[track].segments[segment].startTime + max(minDuration(), duration)
        setBoundary(p.tracks[track], segment + 1, endBoundary, minDuration())
        p.normalize()
        plan = p
        ensureSelectionValid()
    }

    fun setSegmentEnd(track: Int, segment: Int, end: Double) {
        if (track !in plan.tracks.indices) return
        if (segment !in plan.tracks[track].segments.indices) return
        val p = deepCopyPlan(plan)
        val start = p.tracks[track].segments[segment].startTime
        // An end before start + minDuration is raised to it. With start 4.0, end 3.0 and snapStep
        // 0.1, this passes 4.1.
        setBoundary(p.tracks[track], segment + 1, max(start + minDuration(), end), minDuration())
        p.normalize()
        plan = p
        ensureSelectionValid()
    }

    fun setSegmentNote(track: Int, segment: Int, note: String) {
        if (track !in plan.tracks.indices) return
        if (segment !in plan.tracks[track].segments.indices) return
        val p = deepCopyPlan(plan)
        p.tracks[track].segments[segment].note = note
        // No normalize or selection check is needed, since only the note text changes.
        plan = p
    }

    fun dragSegment(track: Int, segment: Int, targetStart: Double) {
        if (track !in plan.tracks.indices) return
        if (segment !in plan.tracks[track].segments.indices) return
        val p = deepCopyPlan(plan)
        val tk = p.tracks[track]
        // The dragged segment keeps its duration while its neighbours absorb the move.
        val seg = tk.segments[segment]
        val target = TimelineGeometry.snap(targetStart, snapStep)
        // Example with segments [0,2], [2,5], [5,8], dragging the middle one to 3.0 at snapStep
        // 0.1: delta is 1.0, the previous segment ends at 3, this one becomes [3,6], and the next
        // starts at 6.
        val delta = target - seg.startTime
        val duration = seg.duration()
        // The previous segment must keep minDuration. Dragging the middle segment above to 0 gives
        // delta -2, which is clamped to -1.9, so the new start is 0.1.
        val lowerBound = if (segment > 0) tk.segments[segment - 1].startTime + minDuration() else 0.0
        val upperBound =
            if (segment + 1 < tk.segments.size) tk.segments[segment + 1].endTime - minDuration() - duration
            else Double.MAX_VALUE
        val clampedDelta = delta.coerceIn(lowerBound - seg.startTime, upperBound.coerceAtLeast(lowerBound - seg.startTime))
        if (segment > 0) tk.segments[segment - 1].endTime = seg.startTime + clampedDelta
        seg.startTime += clampedDelta
        seg.endTime = seg.startTime + duration
        if (segment + 1 < tk.segments.size) tk.segments[segment + 1].startTime = seg.endTime
        plan = p
    }

    fun dragBoundary(track: Int, segment: Int, leftEdge: Boolean, value: Double) {
        if (track !in plan.tracks.indices) return
        if (segment !in plan.tracks[track].segments.indices) return
        val p = deepCopyPlan(plan)
        val tk = p.tracks[track]
        // A left-edge drag on the first segment does nothing. Otherwise the left edge is boundary
        // `segment` and the right edge is boundary `segment + 1`.
        if (leftEdge) {
            if (segment <= 0) return
            setBoundary(tk, segment, TimelineGeometry.snap(value, snapStep), minDuration())
        } else {
            setBoundary(tk, segment + 1, TimelineGeometry.snap(value, snapStep), minDuration())
        }
        plan = p
    }

    fun insertSegment(track: Int, state: Segment.State, duration: Double) {
        if (track !in plan.tracks.indices) return
        pushUndo()
        val p = deepCopyPlan(plan)
        val tk = p.tracks[track]
        // New segments are appended after the last one's end, or at 0 on an empty track.
        val start = tk.segments.lastOrNull()?.endTime ?: 0.0
        // The snapped duration is never below minDuration, so a 0 request with snapStep 0.1 yields
        // 0.1.
        val d = max(minDuration(), TimelineGeometry.snap(duration, snapStep))
        tk.segments.add(Segment(state, start, start + d))
        p.normalize()
        plan = p
        selTrack = track
        selSegment = tk.segments.lastIndex
        durationByEnd = false
        activeTab = TimelineTab.Details
        workbenchExpanded = true
        workbenchUserAdjusted = false
        // The status gets the channel id as a plain argument and the duration formatted to one
        // decimal.
        setStatus("TimelinePage.kcd565811", StatusTone.Success, tk.channelId, false, fmtSeconds1(d))
    }

    fun removeSegment(track: Int, segment: Int) {
        if (track !in plan.tracks.indices) return
        if (segment !in plan.tracks[track].segments.indices) return
        pushUndo()
        val p = deepCopyPlan(plan)
        val tk = p.tracks[track]
        val end = tk.segments[segment].endTime
        // The gap is closed by stretching the previous segment. Removing the middle of [0,2],
        // [2,5], [5,8] gives [0,5], [5,8]; removing the first gives [0,5], [5,8] by pulling the
        // new first segment back to 0.
        tk.segments.removeAt(segment)
        if (tk.segments.isNotEmpty()) {
            if (segment > 0) tk.segments[segment - 1].endTime = end
            else tk.segments[0].startTime = 0.0
        }
        p.normalize()
        plan = p
        clearSelection()
        setStatus("TimelinePage.k0e1fdeaa", StatusTone.Success)
    }

    fun applyBuiltIn(planId: BuiltInPlan, channels: Set<Int>) {
        pushUndo()
        val p = deepCopyPlan(plan)
        for (ch in channels) {
            if (ch !in p.tracks.indices) continue
            // Channels outside the track range are skipped silently, and each kept channel gets
            // its own generated segment list.
            p.tracks[ch].segments = builtInSegments(planId, ch).toMutableList()
        }
        // Only LongCycle changes the stop mode; other built-ins keep the plan's current stop.
        if (planId == BuiltInPlan.LongCycle) p.stop = Plan.Stop.Infinite
        p.normalize()
        plan = p
        clearSelection()
        // The plan name is passed as a key (arg1IsKey true) so it is translated, unlike the user
        // plan name below.
        setStatus("TimelinePage.kc499c619", StatusTone.Success, builtInNameKey(planId), true)
    }

    fun applyUserPlan(name: String, channels: Set<Int>, segments: List<Segment>) {
        pushUndo()
        val p = deepCopyPlan(plan)
        for (ch in channels) {
            if (ch !in p.tracks.indices) continue
            // Each channel gets its own copies, so tracks do not share Segment objects.
            p.tracks[ch].segments = segments.map { it.copy() }.toMutableList()
        }
        p.normalize()
        plan = p
        clearSelection()
        setStatus("TimelinePage.kc499c619", StatusTone.Success, name, false)
    }

    // ------------------------------------------------------------------ check
    fun check(devices: DeviceManager, tags: TagDatabase): CheckResult {
        val p = deepCopyPlan(plan)
        p.normalize()
        // Unlike updateProblemsSilently, check writes the normalized plan back into state.
        plan = p
        val result = checkPlan(plan, devices, tags)
        problems = result.errors.map { TimelineProblem(it, channelIndexOf(it)) }
        if (result.valid) {
            setStatus("TimelinePage.kf690aea7", StatusTone.Success, result.segmentCount.toString())
        } else {
            setStatus("TimelinePage.k6b35bf42", StatusTone.Error, result.errors.size.toString())
            // A failing check forces the Problems tab open, overriding a user collapse.
            activeTab = TimelineTab.Problems
            workbenchExpanded = true
            workbenchUserAdjusted = false
        }
        return result
    }

    /** 静默体检：只刷新问题列表，不动状态栏。 */
    fun updateProblemsSilently(devices: DeviceManager, tags: TagDatabase) {
        val p = deepCopyPlan(plan)
        p.normalize()
        val result = checkPlan(p, devices, tags)
        problems = result.errors.map { TimelineProblem(it, channelIndexOf(it)) }
    }

    private fun channelIndexOf(message: String): Int? =
        Regex("CH(\\d+)").find(message)?.groupValues?.getOrNull(1)?.toIntOrNull()?.minus(1)

    /** 问题「定位」：选中问题所属 CH 的首段并切到详情 tab；该通道无段时只提示。 */
    fun locateProblem(problem: TimelineProblem) {
        val ch = problem.channelIndex ?: return
        if (ch !in plan.tracks.indices) return
        val tk = plan.tracks[ch]
        if (tk.segments.isEmpty()) {
            setStatus("TimelinePage.k8041a323", StatusTone.Warning, tk.channelId, false)
            return
        }
        // selectSegment already forces Details; expanding again matters when the same segment was
        // already selected and the user had collapsed the workbench.
        selectSegment(ch, 0)
        activeTab = TimelineTab.Details
        workbenchExpanded = true
    }

    // ------------------------------------------------------------------ 运行快照
    fun startPreview(expected: Int, sourceKey: String) {
        previewEvents = emptyList()
        expectedActions = expected
        issuedActions = 0
        runSourceKey = sourceKey
        // The playhead moves from -1 (no run) to 0, and the status shows elapsed 0 against
        // runTotal of the current plan.
        playhead = 0.0
        engineState = "running"
        activeTab = TimelineTab.Preview
        workbenchExpanded = true
        workbenchUserAdjusted = false
        // The total follows the stop mode, as in the status bar (runTotal).
        setStatus("TimelinePage.k10ce0645", StatusTone.Active, fmtClockShort(0.0), false, fmtClockShort(runTotal(plan)))
    }

    fun appendPreviewEvent(channel: String, on: Boolean, offset: Double, source: String) {
        // The wall-clock time is formatted when the event is appended, while offset carries the
        // run-relative seconds.
        val timeStr = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
            .format(Date())
        val ev = PreviewEvent(
            time = timeStr,
            offset = offset,
            channel = channel,
            on = on,
            source = source,
        )
        val next = previewEvents + ev
        // Keeps only the newest 500 events; a 501st append drops the oldest.
        previewEvents = if (next.size > 500) next.takeLast(500) else next
        issuedActions += 1
    }

    fun rehydratePreview(actions: List<ActionEv>, sourceKey: String, sourceText: String) {
        runSourceKey = sourceKey
        // Timestamps come from each action's recorded atMillis rather than the current time, and
        // every event gets the same source text.
        previewEvents = actions.takeLast(500).map { ev ->
            PreviewEvent(
                time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
                    .format(Date(ev.atMillis)),
                offset = ev.elapsedSeconds,
                channel = ev.channelId,
                on = ev.on,
                source = sourceText,
            )
        }
        // Counts all actions, even those beyond the 500 kept, and leaves engineState and playhead
        // as they are.
        issuedActions = actions.size
    }

    fun finishRun(reason: String) {
        engineState = "finished"
        // Resets the playhead to -1 so canvasPlayhead signals that no run is active.
        playhead = -1.0
        // Any reason other than the three listed, or an empty one, is reported with Error tone.
        when (reason) {
            "no_segment" -> setStatus("TimelinePage.k9ad2484b", StatusTone.Error)
            "user_stop" -> setStatus("TimelinePage.k4425b49b", StatusTone.Neutral)
            "normal" -> setStatus("TimelinePage.kba2abc56", StatusTone.Success)
            else -> setStatus("TimelinePage.k920af9e1", StatusTone.Error)
        }
    }

    // ------------------------------------------------------------------ 其它 UI 动作
    fun resetForDevice(deviceId: String, channelCount: Int) {
        // Rebuilds the plan from scratch and clears the undo history, so an undo cannot restore
        // another device's plan. Zoom, snap step and rail width are kept.
        plan = buildTimelinePlan(deviceId, channelCount)
        undoStack.clear()
        selTrack = -1
        selSegment = -1
        previewEvents = emptyList()
        problems = emptyList()
        engineState = "idle"
        playhead = -1.0
        expectedActions = 0
        issuedActions = 0
        activeTab = TimelineTab.Details
        workbenchExpanded = false
        workbenchUserAdjusted = false
        drawerOpen = false
        sheetTab = null
        durationByEnd = false
        setStatus("TimelinePage.kb796f2d4", StatusTone.Neutral)
    }

    /**
     * While a drag is active, the span frozen at gesture start is used; otherwise the span is
     * fitted to the current plan length.
     */
    fun effectiveSpan(): Double = dragSpan ?: TimelineGeometry.fitSpan(plan.planLength())


    /**
     * 双指缩放：zoomPercent 乘以 [factor]，夹紧到 50–200。[anchorFraction] 是缩放中心在视口中的
     * 比例；滚动位置不在本状态里，这里不使用它。
     */
    fun zoomAround(factor: Float, anchorFraction: Float) {
        // The result is rounded, then clamped: 100 × 1.5 gives 150, and 180 × 1.5 = 270 gives 200.
        zoomPercent = (zoomPercent * factor).roundToInt().coerceIn(50, 200)
    }

    /**
     * At least 0.01 seconds, so a snap step of 0 still enforces a positive minimum; a snap step of
     * 0.5 makes it 0.5.
     */
    private fun minDuration() = max(0.01, snapStep)

    private fun ensureSelectionValid() {
        // A missing track clears both indices. A valid track with a missing segment clears only
        // the segment, keeping the track selected.
        val tk: Track? = plan.tracks.getOrNull(selTrack)
        if (tk == null) {
            selTrack = -1
            selSegment = -1
            return
        }
        if (selSegment !in tk.segments.indices) selSegment = -1
    }
}
