package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.timeline.CheckResult
import com.talvifen.hub.core.timeline.TimelineEngine
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.shell.HubBackHandler
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope

import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
  // Every window except EXPANDED counts as portrait. COMPACT is also portrait and additionally
  // tightens spacing and the rail.
  val portrait = window != WindowEnvelope.EXPANDED
  val compact = window == WindowEnvelope.COMPACT
  val planStore = rememberTimelinePlanStore()

  var deviceList by remember { mutableStateOf(devices.devices()) }
  LaunchedEffect(devices) {
    devices.deviceListChanged.collect { deviceList = devices.devices() }
  }
  // Focus falls back from the selected id to the first online device, then to the first device at
  // all. It is null only when the list is empty.
  val focused = deviceList.firstOrNull { it.id == selectedDeviceId }
    ?: deviceList.firstOrNull { it.online }
    ?: deviceList.firstOrNull()
  val deviceId = focused?.id.orEmpty()

  // Zero without a device. Otherwise a positive count reported by the device wins, and the tag
  // database's channel list is used only when the device reports none.
  val channelCount = when {
    focused == null -> 0
    focused.channelCount > 0 -> focused.channelCount
    else -> tags.channels(deviceId).size
  }
  // Ids run "CH1" to "CHn", so three channels give CH1, CH2, CH3. A count of zero gives an empty
  // list, because 1..0 is an empty range.
  val channelIds = remember(deviceId, channelCount) {
    (1..channelCount).map { n -> "CH$n" }
  }
  val deviceName = focused?.displayName().orEmpty()
  val initialPlan = remember(deviceId, channelCount) {
    buildTimelinePlan(deviceId, channelCount)
  }

  val state = rememberTimelineUiState(initialPlan, planStore)

  // Reset only when the held plan belongs to another device or has a different track count. A plan
  // restored for the same device and channels is kept as it is.
  LaunchedEffect(deviceId, channelCount) {
    if (state.plan.deviceId != deviceId || state.plan.tracks.size != channelCount) {
      state.resetForDevice(deviceId, channelCount)
    }
    if (focused == null) {
      state.setStatus("TimelinePage.k302646ec", StatusTone.Neutral)
    }
  }
  val horizontalScroll = rememberScrollState()
  val verticalScroll = rememberScrollState()

  // Read from the store once. The list changes only through the savePlan callback.
  var savedPlanNames by remember { mutableStateOf(planStore.userPlanNames()) }
  var recentPlan by remember { mutableStateOf(planStore.recentPlan()) }
  // -1 means no insert dialog is open. Any other value is the target track index.
  var insertSegTrack by remember { mutableStateOf(-1) }
  var insertSegAt by remember { mutableStateOf(0.0) }
  var confirmRunPlan by remember { mutableStateOf(false) }
  var runPrecheck by remember { mutableStateOf<CheckResult?>(null) }
  var showSaveDialog by remember { mutableStateOf(false) }
  var saveErrorKey by remember { mutableStateOf<String?>(null) }
  var saveErrorRaw by remember { mutableStateOf<String?>(null) }
  var saveOverwritePending by remember { mutableStateOf<String?>(null) }
  var confirmRemoveSegment by remember { mutableStateOf(false) }

  // The engine collectors below are keyed only on engine, so they read the language through this
  // to get the current one without restarting.
  val currentLanguage by rememberUpdatedState(language)

  // View preferences are persisted as strings each time they change. The rail width is also
  // written when a drag ends.
  LaunchedEffect(state.snapStep) {
    planStore.putViewPref("snapStep", state.snapStep.toString())
  }
  LaunchedEffect(state.zoomPercent) {
    planStore.putViewPref("zoomPercent", state.zoomPercent.toString())
  }
  LaunchedEffect(state.railWidth) {
    planStore.putViewPref("railWidth", state.railWidth.toString())
  }

  // Problems are recomputed on every plan change, except while busy.
  LaunchedEffect(state.plan) {
    if (!state.busy) state.updateProblemsSilently(devices, tags)
  }

  // Sync with a run that may already be in progress, then follow the engine's flows.
  LaunchedEffect(engine) {
    state.engineState = engine.state.value
    state.playhead = engine.playhead.value.toDouble()
    val actions = engine.actions.value
    if (actions.isNotEmpty()) {
      state.rehydratePreview(actions, state.runSourceKey, timelineTextFor(state.runSourceKey, currentLanguage))
      // When the expected action count is not set, it falls back to the total number of segments
      // across all tracks.
      if (state.expectedActions <= 0) {
        state.expectedActions = state.plan.tracks.sumOf { it.segments.size }
      }
    }
    // Restore the status line for a run that was already running, paused or finished when this
    // screen started. Any other state leaves the status untouched.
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
    // Each flow is collected in its own child coroutine so all four run at once. All of them are
    // cancelled when engine changes or the screen leaves composition.
    launch {
      engine.state.collect { engineState -> state.engineState = engineState }
    }
    launch {
      engine.playhead.collect { sec -> state.playhead = sec.toDouble() }
    }
    launch {
      engine.actions.collect { evts ->
        if (evts.isNotEmpty()) {
          state.rehydratePreview(evts, state.runSourceKey, timelineTextFor(state.runSourceKey, currentLanguage))
        }
      }
    }
    launch {
      engine.report.collect { rep ->
        if (rep != null) state.finishRun(rep.reason)
      }
    }
  }

  LaunchedEffect(devices) {
    // A disconnect stops the run and shows a warning only when the id equals deviceId.
    devices.deviceDisconnected.collect { id ->
      if (id == deviceId) {
        stopRun(engine)
        state.setStatus("TimelinePage.k5a906859", StatusTone.Warning)
      }
    }
  }

  val overlayOpen = insertSegTrack >= 0 || confirmRemoveSegment || showSaveDialog || confirmRunPlan ||
    state.sheetTab != null || state.drawerOpen
  // Back closes the topmost open overlay.
  HubBackHandler(
    overlayOpen,
    {
      // Branch order sets priority. The insert dialog closes first, then remove, save and run
      // confirmations, then the sheet, then the drawer. One back press closes exactly one overlay.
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
    // A short window overrides compact when picking gaps and padding.
    val shortScreen = maxHeight < TimelineLayout.shortWindowThreshold
    val wideShort = maxWidth >= TimelineLayout.wideShortMinWidth && shortScreen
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
        short = shortScreen,
        canUndo = state.canUndo,
        hasTracks = state.plan.tracks.isNotEmpty(),
        onOpenPlanLibrary = { state.drawerOpen = true },
        onCheck = {
          val report = state.check(devices, tags)
          if (!report.valid && portrait) state.sheetTab = TimelineTab.Problems
        },
        onRun = {
          if (!state.busy) {
            // The copy is normalized and assigned back, so the check below and the precheck dialog
            // both see the normalized plan.
            val plan = deepCopyPlan(state.plan)
            plan.normalize()
            state.plan = plan
            val report = state.check(devices, tags)
            // Only a valid check stores the precheck and opens the run confirmation. An invalid
            // one opens the Problems sheet in portrait and does nothing more in landscape.
            if (report.valid) {
              runPrecheck = report
              confirmRunPlan = true
            } else if (portrait) {
              state.sheetTab = TimelineTab.Problems
            }
          }
        },
        onUndo = {
          state.undo()
          state.updateProblemsSilently(devices, tags)
        },
        onAddSegment = {
          val trackIndex = state.selTrack.takeIf { it in state.plan.tracks.indices } ?: 0
          if (trackIndex in state.plan.tracks.indices) {
            val track = state.plan.tracks[trackIndex]
            // New segments go at the end of the track's last segment, or at 0.0 on an empty track.
            val insertAt = track.segments.lastOrNull()?.endTime ?: 0.0
            insertSegTrack = trackIndex
            insertSegAt = insertAt
          }
        },
      )
      Spacer(Modifier.height(outerGap))

      TimelineToolbar(
        state = state,
        busy = state.busy,
        compact = compact,
        onUndo = {
          state.undo()
          state.updateProblemsSilently(devices, tags)
        },
        onAddSegment = {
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
        // A wide but short window and compact windows use fixed rail widths. Portrait uses the
        // minimum width. Only landscape uses the width the user dragged.
        val railWidthValue = when {
          wideShort -> HubTokens.Timeline.railWidth.dp
          compact -> TimelineLayout.compactRailWidth
          else -> if (portrait) HubTokens.Timeline.railMinWidth.dp else state.railWidth.toInt().dp
        }

        TimelineRail(
          state = state,
          deviceName = deviceName,
          width = railWidthValue,
          scrollValue = verticalScroll.value.toFloat(),
          onScroll = { value -> scope.launch { verticalScroll.scrollTo(value.toInt()) } },
          compact = compact,
        )
        // The splitter exists only in landscape, the one case where the rail width comes from
        // state.
        if (!portrait) {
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
                  // dragAmount is in pixels and railWidth is in dp, so the delta is divided by
                  // density. For example, 30 px at density 3.0 adds 10 dp.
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
              // Setting durationByEnd to false and bumping the tick asks the details panel to
              // focus the duration field. The counter changes on every request, so tapping the
              // same segment again still triggers it.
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
              state.selectSegment(track, seg)
              confirmRemoveSegment = true
            }
          },
          Modifier.weight(1f),
        )
      }
      Spacer(Modifier.height(outerGap))

      // In portrait only the tab strip is shown, and tabs open in the sheet. Landscape shows the
      // full workbench, which expands in place.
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
            // Because this branch runs only when portrait is false, this condition never holds
            // here.
            if (portrait && state.hasSelection) state.sheetTab = TimelineTab.Details
          },
        )
      }
      Spacer(Modifier.height(outerGap))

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

    if (state.drawerOpen) {
      if (portrait) {
        Box(
          Modifier
            .fillMaxSize()
            .background(colors.surface)
            .testTag("timeline-plan-sheet"),
        ) {
          DrawerContent(
            hasDevice = focused != null && focused.online,
            channelIds = channelIds,
            savedPlans = savedPlanNames,
            onLoadSavedPlan = { name -> planStore.loadUserPlan(name) },
            recentPlan = recentPlan,
            onDismiss = { state.drawerOpen = false },
            onBuiltIn = { built, catalogChannels ->
              applyBuiltInFromDrawer(
                state,
                planStore,
                scope,
                recentPlan,
                horizontalScroll,
                built,
                catalogChannels,
              )
            },
            onUser = { name, catalogChannels, userSegments ->
              applyUserFromDrawer(
                state,
                planStore,
                scope,
                recentPlan,
                horizontalScroll,
                name,
                catalogChannels,
                userSegments,
              )
            },
            onRecent = { applyRecent(state, planStore, scope, recentPlan, channelIds, horizontalScroll) },
            onSave = {
              saveErrorKey = null
              saveErrorRaw = null
              saveOverwritePending = null
              showSaveDialog = true
            },
            wideShort = wideShort,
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
            hasDevice = focused != null && focused.online,
            channelIds = channelIds,
            savedPlans = savedPlanNames,
            onLoadSavedPlan = { name -> planStore.loadUserPlan(name) },
            recentPlan = recentPlan,
            onDismiss = { state.drawerOpen = false },
            onBuiltIn = { built, catalogChannels ->
              applyBuiltInFromDrawer(
                state,
                planStore,
                scope,
                recentPlan,
                horizontalScroll,
                built,
                catalogChannels,
              )
            },
            onUser = { name, catalogChannels, userSegments ->
              applyUserFromDrawer(
                state,
                planStore,
                scope,
                recentPlan,
                horizontalScroll,
                name,
                catalogChannels,
                userSegments,
              )
            },
            onRecent = { applyRecent(state, planStore, scope, recentPlan, channelIds, horizontalScroll) },
            onSave = {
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
        onDismiss = { state.sheetTab = null },
        onOpenTab = { tab -> state.activeTab = tab },
        onAddSegment = {
          val trackIndex = state.selTrack.takeIf { it in state.plan.tracks.indices } ?: 0
          if (trackIndex in state.plan.tracks.indices) {
            val track = state.plan.tracks[trackIndex]
            val insertAt = track.segments.lastOrNull()?.endTime ?: 0.0
            insertSegTrack = trackIndex
            insertSegAt = insertAt
          }
        },
        onOpenPlans = {
          state.sheetTab = null
          state.drawerOpen = true
        },
        onRemoveSegment = { confirmRemoveSegment = true },
        onLocateProblem = { problem ->
          state.locateProblem(problem)
          if (state.hasSelection) state.sheetTab = TimelineTab.Details
        },
      )
    }

    // Besides the -1 sentinel, the index is checked against the current tracks. The plan can
    // shrink after a device reset while an insert is still pending.
    if (insertSegTrack >= 0 && insertSegTrack in state.plan.tracks.indices) {
      InsertSegmentDialog(
        channelId = state.plan.tracks[insertSegTrack].channelId,
        defaultAt = insertSegAt,
        onDismiss = { insertSegTrack = -1 },
        onConfirm = { segmentState, at ->
          state.insertSegment(insertSegTrack, segmentState, at)
          insertSegTrack = -1
          state.updateProblemsSilently(devices, tags)
          if (portrait) state.sheetTab = TimelineTab.Details
        },
      )
    }

    if (confirmRunPlan) {
      runPrecheck?.let { precheck ->
        val planSec = max(0.01, state.plan.planLength())
        RunPrecheckDialog(
          check = precheck,
          planLengthSec = planSec,
          onDismiss = { confirmRunPlan = false },
          onSwitchToPriority = { options ->
            confirmRunPlan = false
            startRun(state, engine, options)
          },
        )
      }
    }

    if (showSaveDialog) {
      // A raw error message takes precedence over a localized key. Both are cleared whenever the
      // dialog is opened from the drawer.
      val formError = saveErrorRaw ?: saveErrorKey?.let { timelineText(it) }
      SavePlanDialog(
        channelIds = channelIds,
        error = formError,
        overwriteConfirm = saveOverwritePending != null,
        onDismiss = {
          showSaveDialog = false
          saveOverwritePending = null
        },
        onSave = { name, selection ->
          savePlan(
            state,
            language,
            planStore,
            { saveErrorRaw = it },
            { saveErrorKey = it },
            { saveOverwritePending = it },
            { savedPlanNames = it },
            { showSaveDialog = it },
            name,
            selection,
          )
        },
        onOverwriteConfirm = { name, selection ->
          savePlan(
            state,
            language,
            planStore,
            { saveErrorRaw = it },
            { saveErrorKey = it },
            { saveOverwritePending = it },
            { savedPlanNames = it },
            { showSaveDialog = it },
            name,
            selection,
            overwrite = true,
          )
        },
      )
    }

    if (confirmRemoveSegment) {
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
