/*
 * Supplies the timeline screen's built-in plan templates, plan-name checks, plan copying and its
 * saveable UI state. Each built-in plan is described by parallel mappings from BuiltInPlan to text
 * keys, length, all-channel flag and segments. isBuiltInPlanName resolves the name keys in both
 * languages, and planNameError builds on it. rememberTimelineUiState reads view preferences from a
 * TimelinePlanStore, bounds them, and creates a TimelineUiState. TimelineUiStateSaver then stores
 * that state as a positional list, so its save and restore sides must keep the same index order.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver

import com.talvifen.hub.core.timeline.Plan
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.core.timeline.Track
import com.talvifen.hub.ui.AppLanguage

/** 时间轴本地视图偏好持久化 Key。 */
internal const val PREF_SNAP = "snapStep"
internal const val PREF_ZOOM = "zoomPercent"
internal const val PREF_RAIL = "railWidth"

/** 所有内置方案名称的文案 Key，用于判断方案名是否与内置方案重名。 */
private val BUILT_IN_NAME_KEYS: List<String> = BuiltInPlan.entries.map { builtInNameKey(it) }

/**
 * The exhaustive when means a new BuiltInPlan entry needs a key here, and BUILT_IN_NAME_KEYS then
 * includes it automatically.
 */
internal fun builtInNameKey(plan: BuiltInPlan): String = when (plan) {
    BuiltInPlan.ColdStart -> "PlanLibraryDrawer.k0acaed5f"
    BuiltInPlan.LongCycle -> "PlanLibraryDrawer.kb4a41f15"
    BuiltInPlan.StaggeredPower -> "PlanLibraryDrawer.k709fb5ba"
    BuiltInPlan.SequentialPower -> "PlanLibraryDrawer.ke7756821"
}

internal fun builtInDescriptionKey(plan: BuiltInPlan): String = when (plan) {
    BuiltInPlan.ColdStart -> "PlanLibraryDrawer.k5f11d4f1"
    BuiltInPlan.LongCycle -> "PlanLibraryDrawer.k1ac25fae"
    BuiltInPlan.StaggeredPower -> "PlanLibraryDrawer.kd9041a89"
    BuiltInPlan.SequentialPower -> "PlanLibraryDrawer.k4d859ffd"
}

/**
 * Only ColdStart and LongCycle have their own meta keys; StaggeredPower, SequentialPower and any
 * later entry share the else key.
 */
internal fun builtInMetaKey(plan: BuiltInPlan): String = when (plan) {
    BuiltInPlan.ColdStart -> "PlanLibraryDrawer.kaa3eaa5b"
    BuiltInPlan.LongCycle -> "PlanLibraryDrawer.k8f6c2794"
    else -> "PlanLibraryDrawer.k7d360481"
}

/**
 * True for the two plans whose segments depend on channelIndex.
 */
internal fun builtInAllChannels(plan: BuiltInPlan): Boolean =
    plan == BuiltInPlan.StaggeredPower || plan == BuiltInPlan.SequentialPower
/**
 * LongCycle lasts 35 s, matching the end of its last segment; the other plans end at 10 s.
 */
internal fun builtInPlanLength(plan: BuiltInPlan): Double = if (plan == BuiltInPlan.LongCycle) 35.0 else 10.0

/** 关段 / 开段工厂。 */
private fun offSegment(start: Double, end: Double) = Segment(state = Segment.State.Off, startTime = start, endTime = end)
/**
 * Both factories set only the state and the time bounds; other Segment fields keep their defaults.
 */
private fun onSegment(start: Double, end: Double) = Segment(state = Segment.State.On, startTime = start, endTime = end)

/** 每轨最后一段结束于方案长度；前置关段只在 start > 0 时补。 */
internal fun builtInSegments(plan: BuiltInPlan, channelIndex: Int): List<Segment> = when (plan) {
    BuiltInPlan.ColdStart -> listOf(
        offSegment(start = 0.0, end = 5.0),
        onSegment(start = 5.0, end = 10.0),
    )
    BuiltInPlan.LongCycle -> listOf(
        onSegment(start = 0.0, end = 30.0),
        offSegment(start = 30.0, end = 35.0),
    )
    // Each channel starts 2 s after the previous one: channel 0 is on from 0 to 10, and channel 2
    // is off from 0 to 4, then on from 4 to 10.
    BuiltInPlan.StaggeredPower -> {
        val start = channelIndex * 2.0
        if (start > 0) listOf(
            offSegment(start = 0.0, end = start),
            onSegment(start = start, end = 10.0),
        ) else listOf(onSegment(start = 0.0, end = 10.0))
    }
    // A 1 s step per channel: channel 3 is off from 0 to 3, then on from 3 to 10.
    BuiltInPlan.SequentialPower -> {
        val start = channelIndex * 1.0
        if (start > 0) listOf(
            offSegment(start = 0.0, end = start),
            onSegment(start = start, end = 10.0),
        ) else listOf(onSegment(start = 0.0, end = 10.0))
    }
}

/** zh/en 任一命中即判内置，保证另一语言选进来的名字也被拦。 */
internal fun isBuiltInPlanName(name: String): Boolean =
    BUILT_IN_NAME_KEYS.any {
        // The match is exact and case-sensitive, so callers pass an already trimmed name.
        name == timelineTextFor(it, AppLanguage.ZH) || name == timelineTextFor(it, AppLanguage.EN)
    }

/**
 * 返回第一个不满足的项；null = 方案名通过。顺序为空/内置/重复；已确认覆盖后
 * 仍不能转存为内置名。
 */
internal fun planNameError(name: String, existingNames: List<String>, overwriteConfirmed: Boolean): PlanNameError? {
    // Trimming first keeps surrounding spaces from counting toward the length or making a name
    // differ from a stored one.
    val trimmed = name.trim()
    // Any trimmed length outside 2..16, such as "A" or a 17-character name, is reported as Empty.
    if (trimmed.length !in 2..16) return PlanNameError.Empty
    if (isBuiltInPlanName(trimmed)) return PlanNameError.BuiltIn
    // overwriteConfirmed skips only the duplicate check; built-in names are rejected one step
    // earlier.
    if (!overwriteConfirmed && existingNames.any { it == trimmed }) return PlanNameError.Duplicate
    return null
}

/** 深拷贝：轨道与段逐一拷贝，列表重建为 MutableList。 */
internal fun deepCopyPlan(plan: Plan): Plan = plan.copy(tracks = plan.tracks.map { it.copy(segments = it.segments.map { s -> s.copy() }.toMutableList()) }.toMutableList())

/** 按通道数构建空方案，每个通道一条轨道。 */
internal fun buildTimelinePlan(deviceId: String, channelCount: Int): Plan = Plan(
    "plan-1", "", deviceId,
    Plan.Stop.TotalDuration,
    duration = 10.0,

    completionPolicy = Plan.CompletionPolicy.KeepLastState,
    failurePolicy = Plan.FailurePolicy.SafePowerOff,
).apply {
    // coerceAtLeast(0) turns a negative count into zero tracks; tracks are named from CH1, while
    // builtInSegments takes a channelIndex.
    for (i in 1..channelCount.coerceAtLeast(0)) tracks.add(Track("CH$i"))
}

/** TimelineUiState 的保存与还原：方案编码为字符串，其余字段按固定顺序存入列表。 */
private val TimelineUiStateSaver: Saver<TimelineUiState, Any> = listSaver(
    save = {
        listOf(
            encodePlan(it.plan),
            it.snapStep,
            it.zoomPercent,
            it.railWidth,
            it.workbenchExpanded,
            it.workbenchUserAdjusted,
            it.activeTab.name,
            it.selTrack,
            it.selSegment,
            it.drawerOpen,
            it.sheetTab?.name,
            it.runSourceKey,
            it.expectedActions,
        )
    },
    restore = {
        TimelineUiState(
            decodePlan(it[0] as? String) ?: buildTimelinePlan("", 0),
            it[1] as Double,
            it[2] as Int,
            it[3] as Float,
            it[4] as Boolean,
            it[5] as Boolean,
            runCatching { TimelineTab.valueOf(it[6] as String) }.getOrDefault(TimelineTab.Details),
            it[7] as Int,
            it[8] as Int,
        ).apply {
            // Entries 9 to 12 are not constructor parameters, so they are assigned after
            // construction; their indices must match the save list.
            drawerOpen = it[9] as Boolean
            // An unknown or missing tab name leaves sheetTab null instead of throwing, whereas
            // activeTab falls back to Details.
            sheetTab = (it[10] as? String)?.let { n -> runCatching { TimelineTab.valueOf(n) }.getOrNull() }
            runSourceKey = it[11] as String
            expectedActions = it[12] as Int
        }
    },
)

internal fun getTimelineUiStateSaver(): Saver<TimelineUiState, Any> = TimelineUiStateSaver

@Composable
internal fun rememberTimelineUiState(initialPlan: Plan, store: TimelinePlanStore): TimelineUiState {
    // 视图偏好校验：非法值回落默认，snapStep 限定为受控集合，zoom / railWidth 夹紧到范围内。
    val snapStep = store.viewPref(PREF_SNAP)?.toDoubleOrNull()?.takeIf { it in setOf(0.01, 0.1, 1.0) } ?: 0.1
    // For example, a stored 300 becomes 200, and a value that does not parse becomes 100;
    // railWidth is bounded the same way between 160 and 260.
    val zoom = store.viewPref(PREF_ZOOM)?.toIntOrNull()?.coerceIn(50, 200) ?: 100
    val rail = store.viewPref(PREF_RAIL)?.toFloatOrNull()?.coerceIn(160f, 260f) ?: 200f
    // The initializer runs only when there is no saved state; after a restore, the saved values
    // take priority over the current preferences and initialPlan.
    return rememberSaveable(saver = TimelineUiStateSaver) {
        TimelineUiState(initialPlan, snapStep, zoom, rail)
    }
}
