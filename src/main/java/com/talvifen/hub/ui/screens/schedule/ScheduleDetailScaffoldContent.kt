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
 * Returns the lambda instead of composing directly, so each State is read when the lambda runs and
 * changes recompose only this content. Detail shows as a drawer in COMPACT windows or when
 * wideShort. Dismissing and the setDetailOpen callback both write detailOpenState. onDismiss is
 * remembered against that holder, so HubDetailScaffold gets the same lambda on every recomposition
 * until the holder changes.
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
    // 紧凑窗口或宽短窗口下，详情以抽屉形式呈现
    val drawerMode = envelope == WindowEnvelope.COMPACT || wideShort
    val detailContent: @Composable () -> Unit = {
        ScheduleDetailContent(
            lang = lang,
            dialogTargetId = dialogTargetState.value,
            isPairMode = expanded,
            now = currentNow,
            devices = devices,
            tags = tags,
            narrow = wideShort,
            selectedTaskId = selectedTaskIdState.value,
            setDetailOpen = { open ->
                detailOpenState.value = open
            },
            workspace = workspace,
            tasksState = tasksState,
            phasesState = phasesState,
            locateNonceState = locateNonceState,
            recordsOpenState = recordsOpenState,
        )
    }
    val actionsContent: @Composable () -> Unit = scheduleDetailTaskActionsContent(
        task = selectedTask,
        currentNow = currentNow,
        lang = lang,
        devices = devices,
        tags = tags,
        wideShort = wideShort,
        workspace = workspace,
        dialogTargetState = dialogTargetState,
        deleteTaskIdState = deleteTaskIdState,
        expanded = expanded,
        phasesState = phasesState,
    )
    HubDetailScaffold(
        detailOpen = detailOpen,
        onDismiss = remember(detailOpenState) {
            { detailOpenState.value = false }
        },
        detailContent = detailContent,
        actionsContent = actionsContent,
        drawerMode = drawerMode,
    )
}
