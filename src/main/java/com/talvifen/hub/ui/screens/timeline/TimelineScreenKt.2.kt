package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.timeline.CheckResult
import com.talvifen.hub.core.timeline.Plan
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.core.timeline.TimelineEngine
import com.talvifen.hub.ui.AppLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers for the workspace screen, plus the helpers that start,
// pause, resume and stop a run, apply built-in and saved plans, save a user plan,
// and handle the back action.

private val MutableState<List<Device>>.devices: List<Device>
    get() = value

private val MutableState<List<String>>.userPlanNames: List<String>
    get() = value

private val MutableState<RecentPlan?>.recentPlan: RecentPlan?
    get() = value

private var MutableState<Int>.insertTrack: Int
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Double>.insertOffset: Double
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.panelOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private val MutableState<CheckResult?>.checkResult: CheckResult?
    get() = value

private var MutableState<Boolean>.nameDialogOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private val MutableState<String?>.nameWarning: String?
    get() = value

private val MutableState<String?>.nameError: String?
    get() = value

private val MutableState<String?>.nameSuggestion: String?
    get() = value

private var MutableState<Boolean>.confirmOpen: Boolean
    get() = value
    set(value) {
        this.value = value
    }

internal fun applyEngineState(state: TimelineUiState, engineState: String) {
    state.engineState = engineState
    // Only running and paused change the status line; any other engine state is stored without
    // touching it.
    when (engineState) {
        "running" -> state.setStatus(
            "TimelinePage.k10ce0645",
            StatusTone.Active,
            fmtClockShort(state.playhead.coerceAtLeast(0.0)),
            total = fmtClockShort(runTotal(state.plan)),
        )
        "paused" -> state.setStatus("TimelinePage.kfcbae46b", StatusTone.Warning)
    }
}

private fun startRun(
    state: TimelineUiState,
    engine: TimelineEngine,
    options: PrecheckOptions,
) {
    // Ignored while busy, so a second tap cannot start a second run.
    if (state.busy) return
    // Policies and stop settings below are written to this run object, which then replaces
    // state.plan.
    val run = deepCopyPlan(state.plan)
    run.completionPolicy = options.completion
    run.failurePolicy = options.failure
    when (options.strategy) {
        LoopStrategy.Single -> {
            run.stop = Plan.Stop.TotalDuration
            // The floor keeps the duration positive for an empty plan: a length of 0 becomes 0.01.
            run.duration = run.planLength().coerceAtLeast(0.01)
        }
        LoopStrategy.Count -> {
            run.stop = Plan.Stop.LoopCount
            run.loopCount = options.loopCount
        }
        LoopStrategy.Duration -> {
            run.stop = Plan.Stop.TotalDuration
            run.duration = options.duration
        }
        // Infinite sets neither a duration nor a loop count.
        LoopStrategy.Infinite -> run.stop = Plan.Stop.Infinite
    }
    // Normalized after the stop fields are set and before the segment count is taken.
    run.normalize()
    state.plan = run
    state.drawerOpen = false
    state.sheetTab = null
    // Counts segments across all tracks: tracks of 3 and 2 segments give 5.
    val total = run.tracks.sumOf { it.segments.size }
    state.startPreview(
        total,
        if (options.followHardware) "TimelinePage.k0c2eeea4" else "TimelinePage.k640d3e81",
    )
    // The engine starts only after the screen state shows the new run.
    engine.start(run, options.followHardware)
}

private fun pauseRun(engine: TimelineEngine) {
    engine.pause()
}

private fun resumeRun(engine: TimelineEngine) {
    engine.resume()
}

private fun stopRun(engine: TimelineEngine) {
    engine.stop()
}

private fun openInsert(
    state: TimelineUiState,
    insertTrack: MutableState<Int>,
    insertOffset: MutableState<Double>,
    trackIndex: Int,
    start: Double,
) {
    // An out-of-range track index is ignored. An insertTrack of -1 means the insert layer is
    // closed.
    if (trackIndex in state.plan.tracks.indices) {
        insertTrack.insertTrack = trackIndex
        insertOffset.insertOffset = start
    }
}

private fun applyBuiltInFromDrawer(
    state: TimelineUiState,
    store: TimelinePlanStore,
    scope: CoroutineScope,
    recentPlan: MutableState<RecentPlan?>,
    horizontalScroll: ScrollState,
    plan: BuiltInPlan,
    channels: Set<Int>,
) {
    state.applyBuiltIn(plan, channels)
    val recent = RecentPlan(builtInPlanKey(plan), false, channels.toList())
    store.saveRecentPlan(recent)
    setRecentPlan(recentPlan, recent)
    state.drawerOpen = false
    state.sheetTab = null
    // scrollTo suspends, so it runs in the scope; the timeline returns to its start after a plan
    // is applied.
    scope.launch { horizontalScroll.scrollTo(0) }
}

private fun applyUserFromDrawer(
    state: TimelineUiState,
    store: TimelinePlanStore,
    scope: CoroutineScope,
    recentPlan: MutableState<RecentPlan?>,
    horizontalScroll: ScrollState,
    name: String,
    channels: Set<Int>,
    segments: List<Segment>,
) {
    state.applyUserPlan(name, channels, segments)
    val recent = RecentPlan(userPlanKey(name), true, channels.toList())
    store.saveRecentPlan(recent)
    setRecentPlan(recentPlan, recent)
    state.drawerOpen = false
    state.sheetTab = null
    scope.launch { horizontalScroll.scrollTo(0) }
}

private fun applyRecent(
    state: TimelineUiState,
    store: TimelinePlanStore,
    scope: CoroutineScope,
    recentPlan: MutableState<RecentPlan?>,
    userPlanNames: List<String>,
    horizontalScroll: ScrollState,
) {
    val recent = recentPlan.recentPlan ?: return
    // No stored channels means every index of the list is used.
    val channels = recent.channels.toSet().ifEmpty { userPlanNames.indices.toSet() }
    val plan = planKeyToBuiltIn(recent.planKey)
    // A key with no built-in match is treated as a user plan. If it lacks the "user:" prefix, the
    // whole key is used as the name.
    if (plan != null) {
        state.applyBuiltIn(plan, channels)
    } else {
        val name = recent.planKey.removePrefix("user:")
        state.applyUserPlan(name, channels, store.loadUserPlan(name))
    }
    state.drawerOpen = false
    state.sheetTab = null
    scope.launch { horizontalScroll.scrollTo(0) }
}

private fun savePlan(
    state: TimelineUiState,
    language: AppLanguage,
    store: TimelinePlanStore,
    nameError: MutableState<String?>,
    nameWarning: MutableState<String?>,
    nameSuggestion: MutableState<String?>,
    planNames: MutableState<List<String>>,
    nameDialogOpen: MutableState<Boolean>,
    name: String,
    trackIndex: Int,
    allowSameName: Boolean = false,
) {
    val trimmed = name.trim()
    val segments = state.plan.tracks.getOrNull(trackIndex)?.segments.orEmpty()
    // An empty track is reported as an error and cannot be saved, whatever the name.
    if (segments.isEmpty()) {
        setNameError(nameError, timelineTextFor("TimelinePage.k264717a2", language))
        setNameWarning(nameWarning, null)
        return
    }
    // Name problems go to the warning, not the error, and stop the save.
    planNameError(name, store.userPlanNames(), allowSameName)?.let { reason ->
        setNameError(nameError, null)
        setNameWarning(
            nameWarning,
            when (reason) {
                PlanNameError.Empty -> "TimelinePage.k5aea455e"
                PlanNameError.BuiltIn -> "TimelinePage.kd5044a55"
                PlanNameError.Duplicate -> "TimelinePage.k66e35ed0"
            },
        )
        setNameSuggestion(
            nameSuggestion,
            when (reason) {
                // Only a duplicate offers a suggestion, which is the trimmed name itself.
                PlanNameError.Duplicate -> trimmed
                PlanNameError.Empty,
                PlanNameError.BuiltIn -> null
            },
        )
        return
    }
    store.saveUserPlan(trimmed, segments)
    // The name list is reread from the store so it matches what was saved.
    setUserPlanNames(planNames, store.userPlanNames())
    nameDialogOpen.nameDialogOpen = false
    setNameWarning(nameWarning, null)
    setNameError(nameError, null)
    setNameSuggestion(nameSuggestion, null)
    state.setStatus("TimelinePage.k1342f571", StatusTone.Success)
}

// Closes the topmost open layer, one per back press.
private fun timelineBack(
    state: TimelineUiState,
    insertTrack: MutableState<Int>,
    confirmOpen: MutableState<Boolean>,
    nameDialogOpen: MutableState<Boolean>,
    panelOpen: MutableState<Boolean>,
) {
    // The order sets which layer one back press closes: insert first, the drawer last. With
    // nothing open, nothing changes.
    when {
        insertTrack.insertTrack >= 0 -> insertTrack.insertTrack = -1
        confirmOpen.confirmOpen -> confirmOpen.confirmOpen = false
        nameDialogOpen.nameDialogOpen -> nameDialogOpen.nameDialogOpen = false
        panelOpen.panelOpen -> panelOpen.panelOpen = false
        state.sheetTab != null -> state.sheetTab = null
        state.drawerOpen -> state.drawerOpen = false
    }
}
