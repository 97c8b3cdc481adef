/*
 * Builds the schedule screen's detail area as a composable block that the workspace embeds. When
 * the block runs, it reads the open flag and pairs a main pane of task content with a side pane of
 * inspector actions for the selected task. It hands both panes to the shared detail scaffold,
 * whose close callback clears that same flag.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.PhaseInfo
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.shell.HubDetailScaffold
import com.talvifen.hub.ui.shell.WindowEnvelope
import java.time.Instant

/**
 * Most inputs are passed on as state holders, so both child panes read and write the same
 * selection, dialog, delete and records flags. selectedTask and currentNow, by contrast, are plain
 * values fixed when this function is called, so they change only when it is called again.
 * detailOpenState.value is read inside the returned block, so toggling it recomposes that block.
 * The close callback is remembered per state holder, so recompositions reuse one lambda instance.
 */
internal fun scheduleDetailContent(
    envelope: WindowEnvelope,
    wideShort: Boolean,
    detailOpenState: MutableState<Boolean>,
    lang: AppLanguage,
    dialogTargetState: MutableState<String?>,
    expanded: Boolean,
    currentNow: Instant,
    devices: DeviceManager,
    tags: TagDatabase,
    selectedTaskIdState: MutableState<String?>,
    workspace: ScheduleWorkspaceState,
    tasksState: State<List<ScheduledTask>>,
    phasesState: State<Map<String, PhaseInfo>>,
    locateNonceState: MutableIntState,
    recordsOpenState: MutableState<Boolean>,
    selectedTask: ScheduledTask?,
    deleteTaskIdState: MutableState<String?>,
): @Composable () -> Unit = {
    val detailOpen = detailOpenState.value
    val detailContent: @Composable () -> Unit = {
        DetailScaffoldContent(
            lang = lang,
            dialogTarget = dialogTargetState,
            expanded = expanded,
            currentNow = currentNow,
            devices = devices,
            tags = tags,
            wideShort = wideShort,
            selectedTaskId = selectedTaskIdState,
            detailOpen = detailOpenState,
            state = workspace,
            tasks = tasksState,
            phases = phasesState,
            locateNonce = locateNonceState,
            recordsOpen = recordsOpenState,
        )
    }
    val actionsContent: @Composable () -> Unit = {
        DetailInspectorContent(
            selectedTask = selectedTask,
            currentNow = currentNow,
            lang = lang,
            devices = devices,
            tags = tags,
            wideShort = wideShort,
            state = workspace,
            dialogTarget = dialogTargetState,
            deleteTaskId = deleteTaskIdState,
            expanded = expanded,
            phases = phasesState,
        )
    }
    HubDetailScaffold(
        detailOpen = detailOpen,
        onCloseDetail = remember(detailOpenState) {
            { detailOpenState.value = false }
        },
        main = detailContent,
        detail = actionsContent,
    )
}
