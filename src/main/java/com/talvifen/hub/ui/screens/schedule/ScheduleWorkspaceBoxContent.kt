/*
 * Lays out the schedule workspace inside a constraints-aware box. It picks spacing from the box's
 * measured width and height and builds the detail scaffold with the same wide-short flag. It then
 * places the workspace content, with that detail scaffold embedded, as the body of a Material
 * Scaffold. Toasts go through the hub toast host bound to the passed snackbar state.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.ExecutionRecord
import com.talvifen.hub.core.scheduler.PhaseInfo
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.components.HubToastHost
import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.shell.WindowEnvelope
import com.talvifen.hub.ui.shell.isWideShort
import java.time.Instant

/**
 * The block is returned as a BoxWithConstraintsScope extension so that maxWidth and maxHeight are
 * in scope, and it must be invoked from a BoxWithConstraints. maxWidth.value and maxHeight.value
 * are the raw dp numbers given to isWideShort. When that check is true, edge padding is 8dp and
 * the group gap is 8dp; otherwise they are 24dp and 16dp. The detail scaffold is rebuilt each time
 * this block runs, so its wideShort always matches the spacing chosen here. WindowInsets(0, 0, 0,
 * 0) keeps the Scaffold from adding inset padding of its own. Records, missed count and tasks stay
 * State holders, so the workspace reads their current values when it composes.
 */
internal fun scheduleWorkspaceBoxContent(
    hub: HubColors,
    envelope: WindowEnvelope,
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
    snackbarHost: SnackbarHostState,
    clearRecordsConfirmState: MutableState<Boolean>,
    missedState: State<Int>,
    recordsState: State<List<ExecutionRecord>>,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    // 宽短窗口下收紧外边距与条目间距，详情与操作列也随之联动
    val wideShort = isWideShort(maxWidth.value, maxHeight.value)
    val bh = if (wideShort) 8.dp else 24.dp
    val detailContent = scheduleDetailContent(
        envelope = envelope,
        wideShort = wideShort,
        detailOpenState = detailOpenState,
        lang = lang,
        dialogTargetState = dialogTargetState,
        expanded = expanded,
        currentNow = currentNow,
        devices = devices,
        tags = tags,
        selectedTaskIdState = selectedTaskIdState,
        workspace = workspace,
        tasksState = tasksState,
        phasesState = phasesState,
        locateNonceState = locateNonceState,
        recordsOpenState = recordsOpenState,
        selectedTask = selectedTask,
        deleteTaskIdState = deleteTaskIdState,
    )

    Scaffold(
        snackbarHost = { HubToastHost(snackbarHost) },
        containerColor = hub.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        content = ScheduleWorkspaceContent(
            edge = bh,
            groupGap = if (wideShort) 8.dp else 16.dp,
            wideShort = wideShort,
            lang = lang,
            state = workspace,
            recordsOpen = recordsOpenState,
            dialogTarget = dialogTargetState,
            devices = devices,
            tags = tags,
            clearRecordsConfirm = clearRecordsConfirmState,
            tasks = tasksState,
            missed = missedState,
            detailScaffold = detailContent,
            records = recordsState,
        ),
    )
}
