/*
 * Lays out the schedule's task table as a fixed-width column inside a horizontally scrollable row.
 * The table width is derived from the available width, and the plan and rule column widths are
 * derived from it. The header and every task row receive those same widths, so their columns line
 * up. Each row is built from the task, its phase entry, the shared clock instant and a plan text
 * made from device and channel names.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.PhaseInfo
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.ui.AppLanguage
import java.time.Instant

/**
 * Taps, edits and toggles are forwarded to the caller: the first two pass the task's id and the
 * toggle passes the whole task. A row is selected when its id equals selectedTaskId. Its info is
 * null when phases holds no entry for that id.
 */
@Composable
internal fun BoxWithConstraintsScope.ScheduleTaskTableContent(
    hScroll: ScrollState,
    language: AppLanguage,
    listState: LazyListState,
    tasks: List<ScheduledTask>,
    phases: Map<String, PhaseInfo>,
    now: Instant,
    devices: DeviceManager,
    tags: TagDatabase,
    selectedTaskId: String,
    onSelect: (String) -> Unit,
    onEdit: (String) -> Unit,
    onToggle: (ScheduledTask) -> Unit,
) {
    // The table never gets narrower than its minimum; any extra width is shared
    // between the plan and rule columns by their weights.
    val tableWidth = maxOf(TABLE_MIN_WIDTH, maxWidth.value)
    val extraWidth = tableWidth - TABLE_MIN_WIDTH
    // Worked example: at a maxWidth of 1090, extraWidth is 260, so the plan column gets 180 + 1.2
    // × 260 / 2.6 = 300.
    val planWidth = PLAN_MIN_WIDTH + PLAN_EXTRA_WEIGHT * extraWidth / TABLE_EXTRA_WEIGHT
    // With the same 260 of extra width, the rule column gets 260 × 1.4 / 2.6 + 200 = 340. At or
    // below 830 both columns stay at their minimums.
    val ruleWidth = extraWidth * RULE_EXTRA_WEIGHT / TABLE_EXTRA_WEIGHT + RULE_MIN_WIDTH
    // When the viewport is narrower than the table, this scroll lets the user reach the clipped
    // columns.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .horizontalScroll(hScroll),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .width(tableWidth.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TableHeader(planWidth.dp, ruleWidth.dp, language)
            // The weight lets the list take the height left below the header, so the rows scroll
            // vertically under a header that stays in place.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .testTag("schedule-task-list"),
                state = listState,
            ) {
                // Keying by id keeps each row's state with its task when the list changes. Compose
                // requires task ids to be unique here.
                items(items = tasks, key = { it.id }) { task ->
                    ScheduleTaskRow(
                        task = task,
                        info = phases[task.id],
                        instant = now,
                        language = language,
                        planText = ScheduleFormatting.planText(
                            task = task,
                            deviceName = devices.deviceById(task.deviceId)?.displayName(),
                            channelName = channelName(tags, task),
                        ),
                        selected = task.id == selectedTaskId,
                        planWidth = planWidth.dp,
                        ruleWidth = ruleWidth.dp,
                        onClick = { onSelect(task.id) },
                        onEdit = { onEdit(task.id) },
                        onToggle = { onToggle(task) },
                    )
                }
            }
        }
    }
}

private const val TABLE_MIN_WIDTH = 830f
private const val PLAN_MIN_WIDTH = 180f
private const val PLAN_EXTRA_WEIGHT = 1.2f
private const val RULE_MIN_WIDTH = 200f
private const val RULE_EXTRA_WEIGHT = 1.4f
/**
 * The two weights add up to this total, so the plan and rule shares together use exactly
 * extraWidth.
 */
private const val TABLE_EXTRA_WEIGHT = PLAN_EXTRA_WEIGHT + RULE_EXTRA_WEIGHT
