/*
 * Adapts the schedule workspace's shared state to the inspector panel for the selected task. It
 * looks up that task's phase by id, sends toggling to toggleTask with the workspace state, and
 * turns edit and delete actions into writes of the task id into dialogTarget and deleteTaskId.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.PhaseInfo
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.ui.AppLanguage
import java.time.Instant

@Composable
internal fun DetailInspectorContent(
    selectedTask: ScheduledTask?,
    currentNow: Instant,
    lang: AppLanguage,
    devices: DeviceManager,
    tags: TagDatabase,
    wideShort: Boolean,
    state: ScheduleWorkspaceState,
    dialogTarget: MutableState<String?>,
    deleteTaskId: MutableState<String?>,
    expanded: Boolean,
    phases: androidx.compose.runtime.State<Map<String, PhaseInfo>>,
) {
    // With no selection, or when the task's id is missing from the phases map, the phase passed is
    // null. Expanded, the inspector fills all space; otherwise it takes full width and 90% of the
    // height.
    ScheduleInspector(
        task = selectedTask,
        phase = selectedTask?.let { phases.value[it.id] },
        now = currentNow,
        lang = lang,
        devices = devices,
        tags = tags,
        wideShort = wideShort,
        onToggle = { task -> toggleTask(state, task) },
        onEdit = { task -> dialogTarget.value = task.id },
        onDelete = { task -> deleteTaskId.value = task.id },
        modifier = if (expanded) Modifier.fillMaxSize() else Modifier.fillMaxWidth().fillMaxHeight(0.9f)
    )
}
