/*
 * Chooses what the schedule list area shows: an empty-state prompt when there are no tasks,
 * otherwise the task table. Because it reads tasks.value, phases.value, selectedTaskId.value and
 * locateNonce.intValue, it recomposes when any of those states change. Selection goes through
 * selectTask, toggling through toggleTask with the shared workspace state, and editing writes the
 * task id into dialogTarget.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.PhaseInfo
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.ui.AppLanguage
import java.time.Instant

@Composable
internal fun DetailScaffoldContent(
    lang: AppLanguage,
    dialogTarget: MutableState<String?>,
    expanded: Boolean,
    currentNow: Instant,
    devices: DeviceManager,
    tags: TagDatabase,
    wideShort: Boolean,
    selectedTaskId: MutableState<String?>,
    detailOpen: MutableState<Boolean>,
    state: ScheduleWorkspaceState,
    tasks: androidx.compose.runtime.State<List<ScheduledTask>>,
    phases: androidx.compose.runtime.State<Map<String, PhaseInfo>>,
    locateNonce: MutableIntState,
    recordsOpen: MutableState<Boolean>,
) {
    // An empty list leads to the empty state, whose create action calls openNewDialog with the
    // same dialogTarget that the table's edit action writes into.
    if (tasks.value.isEmpty()) {
        ScheduleEmptyState(
            lang = lang,
            onCreate = { openNewDialog(dialogTarget) },
            modifier = Modifier.fillMaxSize().padding(end = if (expanded) 8.dp else 0.dp)
        )
        // Returning here means the table is never composed with an empty task list.
        return
    }
    // The table scrolls to the selected task whenever locateNonce is bumped.
    ScheduleTaskTable(
        tasks = tasks.value,
        phases = phases.value,
        now = currentNow,
        lang = lang,
        devices = devices,
        tags = tags,
        selectedTaskId = selectedTaskId.value,
        scrollToTaskId = selectedTaskId.value,
        scrollRequest = locateNonce.intValue,
        wideShort = wideShort,
        onSelect = { id -> selectTask(expanded, selectedTaskId, detailOpen, id) },
        onEdit = { id -> dialogTarget.value = id },
        onToggle = { task -> toggleTask(state, task) },
        modifier = Modifier.fillMaxSize().padding(end = if (expanded) 8.dp else 0.dp)
    )
}
