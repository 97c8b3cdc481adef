/*
 * Renders the timeline editor for one device and connects it to the run engine, plan store, device
 * manager and tag database. TimelineWorkspaceScreen picks the focused device and builds or resets
 * a TimelineUiState for it. It copies the engine's state, playhead, actions and report flows into
 * that state, then lays out the header, toolbar, rail, canvas, workbench or sheet, status bar and
 * overlay dialogs. Overlays open and close through remembered MutableState values that the
 * callbacks set, and the private helpers below write back into those same holders. Before a run
 * starts, a normalized deep copy of the plan replaces state.plan, and only then is engine.start
 * called.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.ui.platform.LocalDensity
import com.talvifen.hub.ui.components.HubDropdown
import com.talvifen.hub.ui.design.HubFonts
import androidx.compose.ui.text.style.TextOverflow
import com.talvifen.hub.core.timeline.Plan
import com.talvifen.hub.ui.AppLanguage
import kotlin.math.max
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.timeline.CheckResult
import com.talvifen.hub.core.timeline.TimelineEngine
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.shell.HubBackHandler
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.timeline.Segment

/**
 * Draws the page title, caption and the plans, check and test-run actions. In compact mode the
 * title shares a row with test-run, and the other two buttons plus undo/insert go into a wrapping
 * FlowRow. Otherwise all three buttons sit on one fixed-height row. Every button is disabled while
 * busy, and the two edit buttons also need their allowed flags.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TimelineHeader(
    busy: Boolean,
    compact: Boolean,
    shortWindow: Boolean,
    editFirstAllowed: Boolean,
    editSecondAllowed: Boolean,
    onOpenPlans: () -> Unit,
    onCheck: () -> Unit,
    onTestRun: () -> Unit,
    onEditFirst: () -> Unit,
    onEditSecond: () -> Unit,
) {
    val colors = LocalHubColors.current
    val compactContentPadding = timelineCompactActionContentPadding
    // The three buttons are built once as local composable lambdas, so the compact and wide
    // branches can place the same buttons in different containers.
    val large = @Composable {
        HubButton(
            timelineText("TimelinePage.kccf07ab7"),
            onOpenPlans,
            Modifier.testTag("timeline-plans"),
            HubButtonVariant.Secondary,
            !busy,
            contentPadding = if (compact) compactContentPadding else timelineButtonContentPadding,
        )
    }
    val check = @Composable {
        HubButton(
            timelineText("TimelinePage.k40ffb348"),
            onCheck,
            Modifier.testTag("timeline-check"),
            HubButtonVariant.Secondary,
            !busy,
            contentPadding = if (compact) compactContentPadding else timelineButtonContentPadding,
        )
    }
    // The test-run button is the only Primary one. It uses the comfortable height and keeps the
    // normal padding even in compact mode, while plans and check switch to the compact padding.
    val test = @Composable {
        HubButton(
            timelineText("TimelinePage.k2d0d3fe9"),
            onTestRun,
            Modifier.testTag("timeline-run"),
            HubButtonVariant.Primary,
            !busy,
            HubTokens.Control.buttonHeightComfortable.dp,
            contentPadding = timelineButtonContentPadding,
        )
    }

    if (compact) {
        Column(
            modifier = Modifier.fillMaxWidth().testTag("timeline-header"),
            verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title takes all width left over (weight 1, at most two lines), so the test-run
            // button stays pinned to the right edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    timelineText("TimelinePage.ke53074b3"),
                    Modifier.weight(1f).testTag("timeline-title"),
                    color = colors.text,
                    fontSize = HubTokens.Font.pageTitleSize.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
                Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
                test()
            }
            // The caption is dropped on short windows to save vertical space; the wide branch
            // below does the same.
            if (!shortWindow) {
                Text(timelineText("TimelinePage.k236ef413"), Modifier.fillMaxWidth(), color = colors.textSecondary, fontSize = HubTokens.Font.captionSize.sp)
            }
            // The FlowRow moves the edit actions onto a new line when the width runs out. Plans
            // and check are wrapped in their own Row, so that pair always wraps together.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp, Alignment.Start),
                verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            ) {
                Row(Modifier.align(Alignment.CenterVertically), horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp), verticalAlignment = Alignment.CenterVertically) {
                    large()
                    check()
                }
                // In compact mode undo and insert live here rather than in the toolbar, and they
                // take their enabled flags from the editFirst/editSecond parameters.
                TimelineEditActions(
                    undoEnabled = !busy && editFirstAllowed,
                    insertEnabled = !busy && editSecondAllowed,
                    onUndo = onEditFirst,
                    onInsert = onEditSecond,
                    modifier = Modifier.align(Alignment.CenterVertically),
                    contentPadding = compactContentPadding,
                )
            }
        }
    } else {
        // The wide header is 44dp tall on short windows and 56dp otherwise. The weighted Spacer
        // below pushes the button group to the right edge.
        Row(
            Modifier.fillMaxWidth().height(if (shortWindow) 44.dp else 56.dp).testTag("timeline-header"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    timelineText("TimelinePage.ke53074b3"),
                    Modifier.testTag("timeline-title"),
                    color = colors.text,
                    fontSize = HubTokens.Font.pageTitleSize.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (!shortWindow) {
                    Text(timelineText("TimelinePage.k236ef413"), color = colors.textSecondary, fontSize = HubTokens.Font.captionSize.sp)
                }
            }
            Spacer(Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenGroups.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                large()
                check()
                test()
            }
        }
    }
}

/**
 * In compact mode the toolbar shows only the scale controls across the full width, because the
 * header already carries undo and insert. In wide mode it shows undo and insert on the left and
 * the scale controls on the right, with a 120dp zoom slider. Undo needs state.canUndo, insert
 * needs at least one track, and both are off while readOnly.
 */
@Composable
private fun TimelineToolbar(
    state: TimelineUiState,
    readOnly: Boolean,
    compact: Boolean,
    onUndo: () -> Unit,
    onInsert: () -> Unit,
) {
    if (compact) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(HubTokens.Control.buttonHeight.dp)
                .testTag("timeline-toolbar"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Passing Modifier.weight(1f) as the zoomModifier lets the slider take whatever width
            // the labels and the dropdown leave free.
            TimelineScaleControls(state, readOnly, Modifier.fillMaxWidth(), Modifier.weight(1f))
        }
    } else {
        Row(
            Modifier
                .fillMaxWidth()
                .height(HubTokens.Control.buttonHeight.dp)
                .testTag("timeline-toolbar"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TimelineEditActions(
                undoEnabled = !readOnly && state.canUndo,
                insertEnabled = !readOnly && state.plan.tracks.isNotEmpty(),
                onUndo = onUndo,
                onInsert = onInsert,
            )
            Spacer(Modifier.weight(1f))
            TimelineScaleControls(state, readOnly, zoomModifier = Modifier.width(120.dp))
        }
    }
}

/**
 * Draws two secondary buttons, undo then insert, tagged timeline-undo and timeline-insert. Whether
 * each is enabled is decided entirely by the caller, and the padding defaults to the normal button
 * padding.
 */
@Composable
private fun TimelineEditActions(
    undoEnabled: Boolean,
    insertEnabled: Boolean,
    onUndo: () -> Unit,
    onInsert: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = timelineButtonContentPadding,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        HubButton(
            text = timelineText("TimelinePage.k9fcefd8d"),
            onClick = onUndo,
            modifier = Modifier.testTag("timeline-undo"),
            variant = HubButtonVariant.Secondary,
            enabled = undoEnabled,
            contentPadding = contentPadding,
        )
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        HubButton(
            text = timelineText("TimelinePage.ka0ba075d"),
            onClick = onInsert,
            modifier = Modifier.testTag("timeline-insert"),
            variant = HubButtonVariant.Secondary,
            enabled = insertEnabled,
            contentPadding = contentPadding,
        )
    }
}

// Scale controls: the snap dropdown and the zoom slider with their labels.
// The zoom slider is disabled while the timeline is locked.
@Composable
private fun TimelineScaleControls(
    state: TimelineUiState,
    locked: Boolean,
    modifier: Modifier = Modifier,
    zoomModifier: Modifier
) {
    val colors = LocalHubColors.current
    // The dropdown height is derived from the current font scale through timelineDropdownHeight.
    val fontScale = LocalDensity.current.fontScale
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = timelineText("TimelinePage.k990e5fa8"),
            color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp
        )
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        Box(
            modifier = Modifier.width(72.dp).testTag("timeline-snap"),
            contentAlignment = Alignment.TopStart
        ) {
            // The snap step is always one of 0.01, 0.1 or 1.0. Selecting one stores it and also
            // ends the current field session. The dropdown takes no enabled flag, so it stays
            // usable while locked.
            HubDropdown(
                label = state.snapStep.toString(),
                options = listOf(0.01 to "0.01", 0.1 to "0.1", 1.0 to "1.0"),
                selected = state.snapStep,
                modifier = Modifier.width(72.dp),
                height = timelineDropdownHeight(fontScale),
                contentPadding = timelineDropdownContentPadding,
                onSelect = {
                    state.snapStep = it
                    state.endFieldSession()
                }
            )
        }
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        Text(
            text = timelineText("TimelinePage.k12e2ed4d"),
            color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp
        )
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        // The slider reports floats. toInt truncates (149.8 becomes 149), and coerceIn keeps the
        // stored percent within 50..200.
        Slider(
            value = state.zoomPercent.toFloat(),
            onValueChange = { state.zoomPercent = it.toInt().coerceIn(50, 200) },
            enabled = !locked,
            valueRange = 50f..200f,
            modifier = zoomModifier.testTag("timeline-zoom"),
            colors = SliderDefaults.colors(
                thumbColor = colors.accent,
                activeTrackColor = colors.accent,
                inactiveTrackColor = colors.border
            )
        )
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        // The label has a fixed width and a monospaced font, so changing between two- and
        // three-digit percentages does not move the rest of the row.
        Text(
            text = "${state.zoomPercent}%",
            modifier = Modifier.width(44.dp).testTag("timeline-zoom-label"),
            color = colors.text,
            fontSize = HubTokens.Font.captionSize.sp,
            fontFamily = HubFonts.mono
        )
    }
}

// This part of the timeline screen file holds the status bar with its run/pause/resume/stop
// controls and a helper that totals the planned run length.

@Composable
private fun TimelineStatusBar(
    state: TimelineUiState,
    language: AppLanguage,
    compact: Boolean,
    showFixedText: Boolean,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
) {
    val colors = LocalHubColors.current
    // Each status tone maps to exactly one text color. Because this is an exhaustive when over
    // StatusTone, adding a tone will not compile until it gets a color here.
    val textColor = when (state.statusTone) {
        StatusTone.Neutral -> colors.textSecondary
        StatusTone.Active -> colors.text
        StatusTone.Warning -> colors.warningText
        StatusTone.Success -> colors.successText
        StatusTone.Error -> colors.errorText
    }
    // The engine state is compared as a plain string. Only "running" and "paused" produce run
    // buttons; any other value shows none.
    val isRunning = state.engineState == "running"
    val isPaused = state.engineState == "paused"
    // The status text is chosen in priority order. With no focused device (showFixedText) the
    // fixed message wins. While running, the live clock shows the playhead, clamped to zero so
    // -0.5 shows as 0, against runTotal. In every other case the state's own status text is shown.
    val stateText = when {
        showFixedText -> timelineTextFor("TimelinePage.k302646ec", language)
        isRunning -> formatTimeline(
            "TimelinePage.k10ce0645",
            language,
            fmtClockShort(state.playhead.coerceAtLeast(0.0)),
            fmtClockShort(runTotal(state.plan)),
        )
        else -> state.statusText(language)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HubTokens.Timeline.statusBarHeight.dp)
            .testTag("timeline-statusbar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In compact mode the text is weighted, single-line and ellipsized, so the buttons to its
        // right stay visible. In wide mode the text can wrap.
        Text(
            text = stateText,
            modifier = if (compact) Modifier.weight(1f).testTag("status-text") else Modifier.testTag("status-text"),
            color = textColor,
            fontSize = HubTokens.Font.bodySize.sp,
            maxLines = if (compact) 1 else Int.MAX_VALUE,
            overflow = if (compact) TextOverflow.Ellipsis else TextOverflow.Clip,
        )
        // The issued/expected progress shows only in wide mode, outside idle, and once an expected
        // count above zero is known. For example, 3 issued of 10 expected fills both placeholders.
        if (!compact && state.engineState != "idle" && state.expectedActions > 0) {
            Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            Text(
                formatTimeline(
                    "TimelinePage.k5ce3a2c9",
                    language,
                    state.issuedActions.toString(),
                    state.expectedActions.toString(),
                ),
                modifier = Modifier.testTag("status-progress"),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
                fontFamily = HubFonts.mono,
            )
        }
        // In wide mode the weighted Spacer pushes the buttons to the right. In compact mode the
        // weighted text already fills that space.
        if (!compact) Spacer(Modifier.weight(1f))
        // While running the bar offers pause and stop; while paused it offers resume and stop.
        // Both stop buttons carry the same run-stop tag.
        if (isRunning) {
            HubButton(
                timelineText("TimelinePage.k130448bc"),
                onPause,
                modifier = Modifier.testTag("run-pause"),
                variant = HubButtonVariant.Secondary,
                contentPadding = timelineButtonContentPadding,
            )
            Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            HubButton(
                timelineText("TimelinePage.ka17f70a8"),
                onStop,
                modifier = Modifier.testTag("run-stop"),
                variant = HubButtonVariant.Secondary,
                contentPadding = timelineButtonContentPadding,
            )
        } else if (isPaused) {
            HubButton(
                timelineText("TimelinePage.k1fc1afc5"),
                onResume,
                modifier = Modifier.testTag("run-resume"),
                variant = HubButtonVariant.Secondary,
                contentPadding = timelineButtonContentPadding,
            )
            Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            HubButton(
                timelineText("TimelinePage.ka17f70a8"),
                onStop,
                modifier = Modifier.testTag("run-stop"),
                variant = HubButtonVariant.Secondary,
                contentPadding = timelineButtonContentPadding,
            )
        }
    }
}

/**
 * Gives the planned total used by the status clock, in the same units as the playhead. Infinite
 * counts one pass of the plan. LoopCount multiplies the pass length by loopCount, where a count of
 * zero or less counts as one (a 12-unit plan with loopCount 0 totals 12, with loopCount 3 it
 * totals 36). TotalDuration returns the stored duration unchanged.
 */
internal fun runTotal(plan: Plan): Double = when (plan.stop) {
    Plan.Stop.Infinite -> plan.planLength()
    Plan.Stop.LoopCount -> plan.planLength() * max(1, plan.loopCount)
    Plan.Stop.TotalDuration -> plan.duration
}

/**
 * Timeline editor for the focused device: header, toolbar, rail and canvas, workbench and status bar,
 * plus the plan drawer and the insert, precheck, save and remove dialogs.
 */
@Composable
fun TimelineWorkspaceScreen(
  engine: TimelineEngine,
  tags: TagDatabase,
  devices: DeviceManager,
  scope: CoroutineScope,
  selectedDeviceId: String = "",
) {
  val colors = LocalHubColors.current
  val language = LocalAppLanguage.current
  val density = LocalDensity.current
  val window = LocalWindowEnvelope.current
  // Any envelope other than EXPANDED is treated as portrait: the workbench becomes a strip plus a
  // bottom sheet, and the plan drawer becomes a full-screen box. COMPACT additionally reshapes the
  // header and the toolbar.
  val portrait = window != WindowEnvelope.EXPANDED
  val compact = window == WindowEnvelope.COMPACT
  val planStore = rememberTimelinePlanStore()

  // The device list is a snapshot. Both change flows re-read it: one is collected in a child
  // coroutine and the other in the effect body itself, which stays suspended there for the
  // effect's lifetime.
  var deviceList by remember { mutableStateOf(devices.devices()) }
  LaunchedEffect(devices) {
    // Online changes come only as deviceChanged, so that also re-reads the list.
    launch { devices.deviceChanged.collect { deviceList = devices.devices() } }
    devices.deviceListChanged.collect { deviceList = devices.devices() }
  }

  // The focused device is chosen in order: the requested id, then the first online device, then
  // the first device of any kind. An empty list gives null, which makes deviceId an empty string.
  val focused = deviceList.firstOrNull { it.id == selectedDeviceId }
    ?: deviceList.firstOrNull { it.online }
    ?: deviceList.firstOrNull()
  val deviceId = focused?.id.orEmpty()

  // A channel count reported by the device wins. A count of zero or less falls back to the number
  // of channels the tag database holds for that id.
  val channelCount = when {
    focused == null -> 0
    focused.channelCount > 0 -> focused.channelCount
    else -> tags.channels(deviceId).size
  }
  // Channel ids are CH1 to CHn, so 3 channels give CH1, CH2 and CH3, and 0 channels give an empty
  // list.
  val channelIds = remember(deviceId, channelCount) {
    (1..channelCount).map { n -> "CH$n" }
  }
  val deviceName = focused?.displayName().orEmpty()
  // Keyed on device and channel count, so a new focus or a changed count builds a fresh default
  // plan.
  val initialPlan = remember(deviceId, channelCount) {
    buildTimelinePlan(deviceId, channelCount)
  }

  val state = rememberTimelineUiState(initialPlan, planStore)

  // The state is reset only when the held plan belongs to another device or has a different track
  // count. A plan that already matches survives this effect running again.
  LaunchedEffect(deviceId, channelCount) {
    if (state.plan.deviceId != deviceId || state.plan.tracks.size != channelCount) {
      state.resetForDevice(deviceId, channelCount)
    }
    // With no device, the status uses the same fixed key that the status bar shows when
    // showFixedText is set.
    if (focused == null) {
      state.setStatus("TimelinePage.k302646ec", StatusTone.Neutral)
    }
  }
  val horizontalScroll = rememberScrollState()
  val verticalScroll = rememberScrollState()

  // Saved plan names and the recent plan are read from the store once. After that, savePlan and
  // the apply helpers write fresh values into these holders.
  val savedPlanNamesState = remember { mutableStateOf(planStore.userPlanNames()) }
  var savedPlanNames by savedPlanNamesState
  val recentPlanState = remember { mutableStateOf(planStore.recentPlan()) }
  val recentPlan by recentPlanState
  // An insertSegTrack of -1 means the insert dialog is closed. Any other value opens the dialog
  // for that track at time insertSegAt.
  var insertSegTrack by remember { mutableStateOf(-1) }
  var insertSegAt by remember { mutableStateOf(0.0) }
  var confirmRunPlan by remember { mutableStateOf(false) }
  var runPrecheck by remember { mutableStateOf<CheckResult?>(null) }
  // These holders are kept as MutableState objects as well as delegated vars, because savePlan
  // receives the holders themselves and assigns their values.
  val showSaveDialogState = remember { mutableStateOf(false) }
  var showSaveDialog by showSaveDialogState
  val saveErrorKeyState = remember { mutableStateOf<String?>(null) }
  var saveErrorKey by saveErrorKeyState
  val saveErrorRawState = remember { mutableStateOf<String?>(null) }
  var saveErrorRaw by saveErrorRawState
  val saveOverwritePendingState = remember { mutableStateOf<String?>(null) }
  var saveOverwritePending by saveOverwritePendingState
  var confirmRemoveSegment by remember { mutableStateOf(false) }

  // The engine collectors below run for as long as the engine stays the same. rememberUpdatedState
  // lets them read the current language without restarting.
  val currentLanguage by rememberUpdatedState(language)

  // Each view preference is written whenever its value changes. Each effect also runs once on
  // entry, writing the current value.
  LaunchedEffect(state.snapStep) {
    planStore.putViewPref("snapStep", state.snapStep.toString())
  }
  LaunchedEffect(state.zoomPercent) {
    planStore.putViewPref("zoomPercent", state.zoomPercent.toString())
  }
  LaunchedEffect(state.railWidth) {
    planStore.putViewPref("railWidth", state.railWidth.toString())
  }

  // Problems are recomputed quietly each time the plan object is replaced, except during a run.
  LaunchedEffect(state.plan) {
    if (!state.busy) state.updateProblemsSilently(devices, tags)
  }

  // Sync with a run that may already be in progress, then follow the engine's flows.
  LaunchedEffect(engine) {
    // Current engine values are read first, so a run that is already in progress shows its state,
    // playhead and preview before any flow emits.
    state.engineState = engine.state.value
    state.playhead = engine.playhead.value.toDouble()
    val actions = engine.actions.value
    if (actions.isNotEmpty()) {
      state.rehydratePreview(actions, state.runSourceKey, timelineTextFor(state.runSourceKey, currentLanguage))
      // When no expected count is recorded, the sum of segments over all tracks is used; tracks
      // with 3 and 2 segments give 5.
      if (state.expectedActions <= 0) {
        state.expectedActions = state.plan.tracks.sumOf { it.segments.size }
      }
    }
    // "finished" rebuilds the final status from the report if one exists. "paused" sets the
    // warning status. Other states leave the status text as it is.
    when (engine.state.value) {
      "running" -> state.setStatus(
        "TimelinePage.k10ce0645",
        StatusTone.Active,
        fmtClockShort(state.playhead.coerceAtLeast(0.0)),
        arg2 = fmtClockShort(runTotal(state.plan)),
      )
      "finished" -> engine.report.value?.let { state.finishRun(it.reason) }
      "paused" -> state.setStatus("TimelinePage.kfcbae46b", StatusTone.Warning)
    }
    // Later state changes go through EngineStateObserver. The playhead, actions and report are
    // each collected in their own child coroutine, so a slow one does not hold up the others.
    launch { EngineStateObserver(engine, state).observe() }
    launch {
      engine.playhead.collect { sec -> state.playhead = sec.toDouble() }
    }
    launch {
      // Empty action lists are skipped, so the preview built so far is not rebuilt from nothing.
      engine.actions.collect { evts ->
        if (evts.isNotEmpty()) {
          state.rehydratePreview(evts, state.runSourceKey, timelineTextFor(state.runSourceKey, currentLanguage))
        }
      }
    }
    launch {
      // A null report is skipped; each non-null report ends the run in the UI with its reason.
      engine.report.collect { rep ->
        if (rep != null) state.finishRun(rep.reason)
      }
    }
  }

  // Keyed on deviceId, so the collector restarts and always compares against the device that is
  // focused now.
  LaunchedEffect(devices, deviceId) {
    // A disconnect of deviceId during a run fails it, so the engine applies the failure policy.
    devices.deviceDisconnected.collect { id ->
      if (id == deviceId && state.busy) {
        engine.fail("device_disconnect")
        state.setStatus("TimelinePage.k920af9e1", StatusTone.Warning)
      }
    }
  }

  // The back handler is active only while at least one overlay is open. The when below closes
  // exactly one per press, in this order: insert dialog, remove confirm, save dialog, run confirm,
  // sheet, drawer.
  val overlayOpen = insertSegTrack >= 0 || confirmRemoveSegment || showSaveDialog || confirmRunPlan ||
    state.sheetTab != null || state.drawerOpen
  // Back closes the topmost open overlay.
  HubBackHandler(
    overlayOpen,
    {
      when {
        insertSegTrack >= 0 -> insertSegTrack = -1
        confirmRemoveSegment -> confirmRemoveSegment = false
        showSaveDialog -> showSaveDialog = false
        confirmRunPlan -> confirmRunPlan = false
        state.sheetTab != null -> state.sheetTab = null
        state.drawerOpen -> state.drawerOpen = false
      }
    },
    {},
  )

  BoxWithConstraints(
    modifier = Modifier
      .fillMaxSize()
      .background(colors.background)
      .testTag("timeline-page"),
  ) {
    // The short and wide-short flags come from the measured box size, not from the window
    // envelope. So a wide but short window can count as expanded and short at once.
    val shortScreen = maxHeight < TimelineLayout.shortWindowThreshold
    val wideShort = maxWidth >= TimelineLayout.wideShortMinWidth && shortScreen
    // The outer gap and the padding shrink first for short screens and then for compact ones; the
    // normal layout uses the largest token spacing.
    val outerGap = when {
      shortScreen -> 4.dp
      compact -> HubTokens.SpaceSemantic.betweenSameGroup.dp
      else -> HubTokens.SpaceSemantic.betweenGroups.dp
    }
    val contentPadding = when {
      shortScreen -> HubTokens.SpaceSemantic.betweenSameGroup.dp
      compact -> HubTokens.SpaceSemantic.betweenGroups.dp
      else -> HubTokens.SpaceSemantic.windowContentMargin.dp
    }
    val mainColumnModifier = Modifier
      .fillMaxSize()
      .padding(contentPadding)

    Column(modifier = mainColumnModifier) {
      TimelineHeader(
        busy = state.busy,
        compact = compact,
        shortWindow = shortScreen,
        editFirstAllowed = state.canUndo,
        editSecondAllowed = state.plan.tracks.isNotEmpty(),
        onOpenPlans = { state.drawerOpen = true },
        onCheck = {
          val report = state.check(devices, tags)
          if (!report.valid && portrait) state.sheetTab = TimelineTab.Problems
        },
        onTestRun = {
          if (!state.busy) {
            // The test run normalizes a deep copy and makes it the current plan, so both the check
            // and the later run use the normalized plan.
            val plan = deepCopyPlan(state.plan)
            plan.normalize()
            state.plan = plan
            val report = state.check(devices, tags)
            // If the plan is valid, the report is kept for the precheck dialog and the confirm
            // flag opens that dialog. If it is invalid, portrait opens the Problems sheet; in
            // landscape nothing else opens here.
            if (report.valid) {
              runPrecheck = report
              confirmRunPlan = true
            } else if (portrait) {
              state.sheetTab = TimelineTab.Problems
            }
          }
        },
        onEditFirst = {
          state.undo()
          state.updateProblemsSilently(devices, tags)
        },
        onEditSecond = {
          val trackIndex = state.selTrack.takeIf { it in state.plan.tracks.indices } ?: 0
          if (trackIndex in state.plan.tracks.indices) {
            val track = state.plan.tracks[trackIndex]
            val insertAt = track.segments.lastOrNull()?.endTime ?: 0.0
            insertSegTrack = trackIndex
            insertSegAt = insertAt
          }
        },
      )
      Spacer(Modifier.height(outerGap))

      TimelineToolbar(
        state = state,
        readOnly = state.busy,
        compact = compact,
        onUndo = {
          state.undo()
          state.updateProblemsSilently(devices, tags)
        },
        onInsert = {

          val trackIndex = state.selTrack.takeIf { it in state.plan.tracks.indices } ?: 0
          if (trackIndex in state.plan.tracks.indices) {
            val track = state.plan.tracks[trackIndex]
            val insertAt = track.segments.lastOrNull()?.endTime ?: 0.0
            insertSegTrack = trackIndex
            insertSegAt = insertAt
          }
        },
      )
      Spacer(Modifier.height(if (shortScreen) 4.dp else HubTokens.SpaceSemantic.betweenSameGroup.dp))

      Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
        // Wide-short screens use the token rail width, compact ones a fixed layout width, and
        // other portrait layouts the minimum token width. Only landscape uses the user-dragged
        // state.railWidth.
        val railWidthValue = when {
          wideShort -> HubTokens.Timeline.railWidth.dp
          compact -> TimelineLayout.compactRailWidth
          else -> if (portrait) HubTokens.Timeline.railMinWidth.dp else state.railWidth.toInt().dp
        }

        TimelineRail(
          state = state,
          deviceName = deviceName,
          width = railWidthValue,
          verticalScrollPx = verticalScroll.value.toFloat(),
          onVerticalDrag = { delta -> scope.launch { verticalScroll.scrollBy(-delta) } },
          compact = compact,
        )
        // The splitter exists only in landscape, which is the only layout that reads
        // state.railWidth.
        if (!portrait) {
          // dragRail only changes the color of the 1dp line while a drag is active.
          var dragRail by remember { mutableStateOf(false) }
          Box(
            modifier = Modifier
              .width(HubTokens.Timeline.segmentGap.dp)
              .fillMaxHeight()
              .testTag("rail-splitter")
              .pointerInput(Unit) {
                detectHorizontalDragGestures(
                  onDragStart = { dragRail = true },
                  onDragEnd = {
                    dragRail = false
                    planStore.putViewPref("railWidth", state.railWidth.toString())
                  },
                  onDragCancel = { dragRail = false },
                ) { change, dragAmount ->
                  change.consume()
                  // Drag amounts arrive in pixels, and dividing by density turns them into dp. A
                  // 30px drag at density 2 adds 15 to railWidth. No bound is applied at this
                  // point.
                  state.railWidth = state.railWidth + dragAmount / density.density
                }
              },
            contentAlignment = Alignment.Center,
          ) {
            Box(
              Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(if (dragRail) colors.accent else colors.border),
            )
          }
        }

        // Every canvas callback does nothing while busy. Selecting callbacks also open the Details
        // sheet in portrait. Incrementing focusDurationTick gives observers a new value even when
        // the same segment is selected again.
        TimelineCanvas(
          state,
          !state.busy,
          horizontalScroll,
          verticalScroll,
          deviceName,
          shortScreen,
          { track, seg ->
            if (!state.busy) {
              state.selectSegment(track, seg)
              if (portrait) state.sheetTab = TimelineTab.Details
            }
          },
          {
            if (!state.busy) {
              state.clearSelection()
              if (portrait) state.sheetTab = null
            }
          },
          { track, seg ->
            if (!state.busy) {
              state.selectSegment(track, seg)
              state.durationByEnd = false
              state.focusDurationTick = state.focusDurationTick + 1
              if (portrait) state.sheetTab = TimelineTab.Details
            }
          },
          { track, timeSec ->
            if (!state.busy) {
              insertSegTrack = track
              insertSegAt = timeSec
            }
          },
          { track, seg ->
            if (!state.busy) {
              state.selectSegment(track, seg)
              state.durationByEnd = false
              state.focusDurationTick = state.focusDurationTick + 1
              if (portrait) state.sheetTab = TimelineTab.Details
            }
          },
          { track, seg ->
            if (!state.busy) {
              // The segment is selected first, because the remove confirmation acts on the current
              // selection.
              state.selectSegment(track, seg)
              confirmRemoveSegment = true
            }
          },
          Modifier.weight(1f),
        )
      }
      Spacer(Modifier.height(outerGap))

      // Portrait shows only a thin strip, shorter on short screens. Picking a tab there sets both
      // the active tab and the sheet tab, which opens the sheet on that tab.
      if (portrait) {
        Column(
          Modifier
            .fillMaxWidth()
            .height(
              if (shortScreen) HubTokens.SpaceSemantic.betweenSections.dp
              else HubTokens.Timeline.workbenchCollapsed.dp,
            )
            .background(colors.surface)
            .testTag("timeline-workbench"),
        ) {
          WorkbenchStrip(
            state,
            { tab ->
              state.activeTab = tab
              state.sheetTab = tab
            },
          )
        }
      } else {
        // In landscape, picking a tab also expands the workbench, and the toggle callback flips
        // between expanded and collapsed.
        TimelineWorkbench(
          state,
          false,
          { tab ->
            state.activeTab = tab
            state.expandWorkbench()
          },
          {
            if (state.workbenchExpanded) state.collapseWorkbench() else state.expandWorkbench()
          },
          {
            val trackIndex = state.selTrack.takeIf { it in state.plan.tracks.indices } ?: 0
            if (trackIndex in state.plan.tracks.indices) {
              val track = state.plan.tracks[trackIndex]
              val insertAt = track.segments.lastOrNull()?.endTime ?: 0.0
              insertSegTrack = trackIndex
              insertSegAt = insertAt
            }
          },
          { state.drawerOpen = true },
          { confirmRemoveSegment = true },
          { problem ->
            state.locateProblem(problem)
            if (portrait && state.hasSelection) state.sheetTab = TimelineTab.Details
          },
        )
      }
      Spacer(Modifier.height(outerGap))

      // showFixedText is true only when no device is focused. Pause, resume and stop go straight
      // to the engine.
      TimelineStatusBar(
        state,
        language,
        compact,
        focused == null,
        { pauseRun(engine) },
        { resumeRun(engine) },
        { stopRun(engine) },
      )
    }

    // The portrait and landscape drawers take the same callbacks and differ only in their
    // container. Only the portrait one takes split, which is set on wide-short screens.
    if (state.drawerOpen) {
      if (portrait) {
        Box(
          Modifier
            .fillMaxSize()
            .background(colors.surface)
            .testTag("timeline-plan-sheet"),
        ) {
          DrawerContent(
            online = focused != null && focused.online,
            channelIds = channelIds,
            userPlanNames = savedPlanNames,
            userPlanLoader = { name -> planStore.loadUserPlan(name).orEmpty() },
            recentPlan = recentPlan,
            onClose = { state.drawerOpen = false },
            onApplyBuiltIn = { built, catalogChannels ->
              applyBuiltInFromDrawer(
                state,
                planStore,
                scope,
                recentPlanState,
                horizontalScroll,
                built,
                catalogChannels,
              )
            },
            onApplyUser = { name, catalogChannels, userSegments ->
              applyUserFromDrawer(
                state,
                planStore,
                scope,
                recentPlanState,
                horizontalScroll,
                name,
                catalogChannels,
                userSegments,
              )
            },
            onApplyRecent = { applyRecent(state, planStore, scope, recentPlanState, channelIds, horizontalScroll) },
            onSaveRequest = {
              saveErrorKey = null
              saveErrorRaw = null
              saveOverwritePending = null
              showSaveDialog = true
            },
            split = wideShort,
          )
        }
      } else {
        Box(
          Modifier
            .fillMaxSize()
            .padding(
              top = TimelineLayout.drawerTopPadding,
              end = HubTokens.SpaceSemantic.windowContentMargin.dp,
              bottom = TimelineLayout.drawerBottomPadding,
            ),
          contentAlignment = Alignment.CenterEnd,
        ) {
          TimelinePlanDrawer(
            online = focused != null && focused.online,
            channelIds = channelIds,
            userPlanNames = savedPlanNames,
            userPlanLoader = { name -> planStore.loadUserPlan(name).orEmpty() },
            recentPlan = recentPlan,
            onClose = { state.drawerOpen = false },
            onApplyBuiltIn = { built, catalogChannels ->
              applyBuiltInFromDrawer(
                state,
                planStore,
                scope,
                recentPlanState,
                horizontalScroll,
                built,
                catalogChannels,
              )
            },
            onApplyUser = { name, catalogChannels, userSegments ->
              applyUserFromDrawer(
                state,
                planStore,
                scope,
                recentPlanState,
                horizontalScroll,
                name,
                catalogChannels,
                userSegments,
              )
            },
            onApplyRecent = { applyRecent(state, planStore, scope, recentPlanState, channelIds, horizontalScroll) },
            onSaveRequest = {
              saveErrorKey = null
              saveErrorRaw = null
              saveOverwritePending = null
              showSaveDialog = true
            },
          )
        }
      }
    }

    if (portrait) {
      TimelineSheet(
        state = state,
        onClose = { state.sheetTab = null },
        onTabSelected = { tab -> state.activeTab = tab },
        onInsert = {
          val trackIndex = state.selTrack.takeIf { it in state.plan.tracks.indices } ?: 0
          if (trackIndex in state.plan.tracks.indices) {
            val track = state.plan.tracks[trackIndex]
            val insertAt = track.segments.lastOrNull()?.endTime ?: 0.0
            insertSegTrack = trackIndex
            insertSegAt = insertAt
          }
        },
        onLoadPlan = {
          state.sheetTab = null
          state.drawerOpen = true
        },
        onRemoveRequest = { confirmRemoveSegment = true },
        onLocate = { problem ->
          state.locateProblem(problem)
          if (state.hasSelection) state.sheetTab = TimelineTab.Details
        },
      )
    }

    // The second check covers a track index left over from a plan that has since lost tracks, so
    // the dialog is not composed with an invalid index.
    if (insertSegTrack >= 0 && insertSegTrack in state.plan.tracks.indices) {
      InsertSegmentDialog(
        channelId = state.plan.tracks[insertSegTrack].channelId,
        startTime = insertSegAt,
        onDismiss = { insertSegTrack = -1 },
        onInsert = { segmentState, duration ->
          state.insertSegment(insertSegTrack, segmentState, duration)
          insertSegTrack = -1
          state.updateProblemsSilently(devices, tags)
          if (portrait) state.sheetTab = TimelineTab.Details
        },
      )
    }

    // The dialog needs a precheck result as well as the flag. planSec is at least 0.01, so a plan
    // of length 0 offers 0.01 as the default duration.
    if (confirmRunPlan) {
      runPrecheck?.let { precheck ->
        val planSec = max(0.01, state.plan.planLength())
        RunPrecheckDialog(
          result = precheck,
          defaultDuration = planSec,
          onDismiss = { confirmRunPlan = false },
          onStart = { options ->
            confirmRunPlan = false
            startRun(state, engine, options)
          },
        )
      }
    }

    if (showSaveDialog) {
      // A raw message takes priority over a key, and a key is only localized when it is shown.
      val formError = saveErrorRaw ?: saveErrorKey?.let { timelineText(it) }
      // savePlan's nameError, nameWarning and nameSuggestion parameters receive the raw-error,
      // key-error and overwrite-pending holders here. A duplicate name therefore stores the
      // trimmed name as pending, which enables overwrite. The dialog's selection is passed as the
      // track index.
      SavePlanDialog(
        channelIds = channelIds,
        errorText = formError,
        overwriteEnabled = saveOverwritePending != null,
        onDismiss = {
          showSaveDialog = false
          saveOverwritePending = null
        },
        onSave = { name, selection ->
          savePlan(
            state,
            language,
            planStore,
            saveErrorRawState,
            saveErrorKeyState,
            saveOverwritePendingState,
            savedPlanNamesState,
            showSaveDialogState,
            name,
            selection,
          )
        },
        onOverwrite = { name, selection ->
          savePlan(
            state,
            language,
            planStore,
            saveErrorRawState,
            saveErrorKeyState,
            saveOverwritePendingState,
            savedPlanNamesState,
            showSaveDialogState,
            name,
            selection,
            allowSameName = true,
          )
        },
      )
    }

    if (confirmRemoveSegment) {
      // Removal happens only while a segment is selected. The dialog closes either way, and
      // portrait also closes the sheet.
      RemoveConfirmDialog(
        onDismiss = { confirmRemoveSegment = false },
        onConfirm = {
          if (state.hasSelection) {
            state.removeSegment(state.selTrack, state.selSegment)
            state.updateProblemsSilently(devices, tags)
          }
          confirmRemoveSegment = false
          if (portrait) state.sheetTab = null
        },
      )
    }
  }
}

// State readers and writers for the workspace screen, plus the helpers that start,
// pause, resume and stop a run, apply built-in and saved plans, save a user plan,
// and handle the back action.

private val MutableState<List<Device>>.devices: List<Device>
    get() = value

/**
 * These MutableState extensions only read or write value; they give each holder a name that says
 * what it tracks.
 */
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

/**
 * Setters used by savePlan and the apply helpers; each one assigns the holder's value directly.
 */
private fun setNameError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNameWarning(state: MutableState<String?>, value: String?) { state.value = value }
private fun setNameSuggestion(state: MutableState<String?>, value: String?) { state.value = value }
private fun setUserPlanNames(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setRecentPlan(state: MutableState<RecentPlan?>, value: RecentPlan) { state.value = value }

/**
 * Copies an engine state string into the UI state. For running or paused it also sets the same
 * status as the workspace's initial sync. Any other state only updates engineState.
 */
internal fun applyEngineState(state: TimelineUiState, engineState: String) {
    state.engineState = engineState
    when (engineState) {
        "running" -> state.setStatus(
            "TimelinePage.k10ce0645",
            StatusTone.Active,
            fmtClockShort(state.playhead.coerceAtLeast(0.0)),
            arg2 = fmtClockShort(runTotal(state.plan)),
        )
        "paused" -> state.setStatus("TimelinePage.kfcbae46b", StatusTone.Warning)
    }
}

/**
 * Builds a run from a deep copy of the current plan, using the dialog's completion and failure
 * policies and loop strategy. It normalizes the copy, shows it as the plan, closes the drawer and
 * sheet, and starts the preview. The preview gets the segment total and a source key chosen by
 * followHardware. Only then is the run handed to the engine. Does nothing while busy.
 */
private fun startRun(
    state: TimelineUiState,
    engine: TimelineEngine,
    options: PrecheckOptions,
) {
    if (state.busy) return
    val run = deepCopyPlan(state.plan)
    run.completionPolicy = options.completion
    run.failurePolicy = options.failure
    when (options.strategy) {
        // A single pass is expressed as TotalDuration equal to the plan length, at least 0.01; a
        // plan of length 0 runs for 0.01.
        LoopStrategy.Single -> {
            run.stop = Plan.Stop.TotalDuration
            run.duration = run.planLength().coerceAtLeast(0.01)
        }
        LoopStrategy.Count -> {
            run.stop = Plan.Stop.LoopCount
            // loopCount is copied as given; runTotal later counts zero or less as one loop.
            run.loopCount = options.loopCount
        }
        LoopStrategy.Duration -> {
            run.stop = Plan.Stop.TotalDuration
            run.duration = options.duration
        }
        LoopStrategy.Infinite -> run.stop = Plan.Stop.Infinite
    }
    run.normalize()
    // state.plan receives the same object the engine gets, so the canvas shows the normalized run.
    state.plan = run
    state.drawerOpen = false
    state.sheetTab = null
    // The segment total counts all tracks: tracks of 4 and 2 segments give 6.
    val total = run.tracks.sumOf { it.segments.size }
    state.startPreview(
        total,
        if (options.followHardware) "TimelinePage.k0c2eeea4" else "TimelinePage.k640d3e81",
    )
    engine.start(run, options.followHardware)
}

/**
 * Pause, resume and stop only forward to the engine. The UI follows through the engine flows
 * collected in the workspace.
 */
private fun pauseRun(engine: TimelineEngine) {
    engine.pause()
}

private fun resumeRun(engine: TimelineEngine) {
    engine.resume()
}

private fun stopRun(engine: TimelineEngine) {
    engine.stop()
}

/**
 * Sets both insert holders only for a track index inside the plan; an out-of-range index leaves
 * them unchanged.
 */
private fun openInsert(
    state: TimelineUiState,
    insertTrack: MutableState<Int>,
    insertOffset: MutableState<Double>,
    trackIndex: Int,
    start: Double,
) {
    if (trackIndex in state.plan.tracks.indices) {
        insertTrack.insertTrack = trackIndex
        insertOffset.insertOffset = start
    }
}

/**
 * Applies a built-in plan to the chosen channels and records it as the recent plan, flagged false,
 * in both the store and the UI holder. Then it closes the drawer and sheet and scrolls the
 * timeline back to the start.
 */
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
    // channels is a Set, so the stored list has no duplicates, and its order follows the set's
    // iteration order.
    val recent = RecentPlan(builtInPlanKey(plan), false, channels.toList())
    store.saveRecentPlan(recent)
    setRecentPlan(recentPlan, recent)
    state.drawerOpen = false
    state.sheetTab = null
    scope.launch { horizontalScroll.scrollTo(0) }
}

/**
 * Follows the same steps as the built-in path, except the recent entry is keyed by userPlanKey and
 * flagged true.
 */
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

/**
 * Replays the held recent plan and does nothing when there is none. A key that maps to a built-in
 * plan is applied directly. Otherwise the key minus any "user:" prefix is used as a user plan
 * name; a missing plan applies with no segments. The caller passes channelIds as the list, so an
 * empty stored list with CH1..CH3 selects 0, 1 and 2.
 */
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
    if (plan != null) {
        state.applyBuiltIn(plan, channels)
    } else {
        val name = recent.planKey.removePrefix("user:")
        state.applyUserPlan(name, channels, store.loadUserPlan(name).orEmpty())
    }
    state.drawerOpen = false
    state.sheetTab = null
    scope.launch { horizontalScroll.scrollTo(0) }
}

/**
 * Saves the chosen track's segments as a user plan under the trimmed name. The checks run in
 * order: an empty track first, then name validation against the stored names. A successful save
 * refreshes the names, closes the dialog, clears all three message holders and sets a success
 * status.
 */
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
    // An out-of-range trackIndex reads as an empty segment list and takes the empty-track path.
    val segments = state.plan.tracks.getOrNull(trackIndex)?.segments.orEmpty()
    if (segments.isEmpty()) {
        setNameError(nameError, timelineTextFor("TimelinePage.k264717a2", language))
        setNameWarning(nameWarning, null)
        return
    }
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
                PlanNameError.Duplicate -> trimmed
                PlanNameError.Empty,
                PlanNameError.BuiltIn -> null
            },
        )
        // The built-in warning names the plan (%1), so it goes out as formatted text.
        if (reason == PlanNameError.BuiltIn) setNameError(nameError, formatTimeline("TimelinePage.kd5044a55", language, trimmed))

        return
    }
    // Names are read again from the store after saving, so the drawer list includes the new plan.
    store.saveUserPlan(trimmed, segments)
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
    // Checks run in this order: insert dialog, confirmation, name dialog, panel, sheet, drawer.
    // Only the first open one is closed per call.
    when {
        insertTrack.insertTrack >= 0 -> insertTrack.insertTrack = -1
        confirmOpen.confirmOpen -> confirmOpen.confirmOpen = false
        nameDialogOpen.nameDialogOpen -> nameDialogOpen.nameDialogOpen = false
        panelOpen.panelOpen -> panelOpen.panelOpen = false
        state.sheetTab != null -> state.sheetTab = null
        state.drawerOpen -> state.drawerOpen = false
    }
}
