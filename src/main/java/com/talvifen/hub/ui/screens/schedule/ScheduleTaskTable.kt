/*
 * Renders the schedule's task list inside a bordered surface, as a grid or list of cards in a
 * compact window or a wide-short layout, and otherwise as a fixed-column table that scrolls
 * horizontally under a header. Each task's texts come from ScheduleFormatting, the device name
 * from DeviceManager and the channel name from TagDatabase, and are passed into the card or row
 * composables. Cards and table rows handle input the same way: click selects, double click selects
 * then edits, Enter edits unless the row's action button has focus, and Space toggles. A scroll
 * request moves whichever lazy state is on screen to the requested task. An empty-state panel and
 * the status-tone colour mapping are also defined here.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.PhaseInfo
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.desktopTextFor
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope

import java.time.Instant

/**
 * The minimum table width is the sum of the six column widths: 180 + 72 + 200 + 150 + 140 + 88 =
 * 830, so any change to a column constant needs a matching change here or the header and rows stop
 * filling the table exactly.
 */
internal const val SCHEDULE_TABLE_MIN_WIDTH = 830
internal const val SCHEDULE_PLAN_MIN_WIDTH = 180
internal const val SCHEDULE_RULE_MIN_WIDTH = 200
internal const val SCHEDULE_TYPE_COLUMN = 72
internal const val SCHEDULE_NEXT_COLUMN = 150
internal const val SCHEDULE_STATUS_COLUMN = 140
internal const val SCHEDULE_ACTION_COLUMN = 88

/**
 * Chooses card or table layout and owns the scroll states, so both layouts reuse the same list
 * state. Row clicks, edits and toggles report back by task id, or by task for toggle, and leave
 * all state changes to the caller.
 */
@Composable
fun ScheduleTaskTable(
    tasks: List<ScheduledTask>,
    phases: Map<String, PhaseInfo>,
    now: Instant,
    lang: AppLanguage,
    devices: DeviceManager,
    tags: TagDatabase,
    selectedTaskId: String?,
    scrollToTaskId: String?,
    scrollRequest: Int,
    wideShort: Boolean = false,
    wideShortCardColumns: Int = 2,
    onSelect: (String) -> Unit,
    onEdit: (String) -> Unit,
    onToggle: (ScheduledTask) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    val radius = RoundedCornerShape(HubTokens.Radius.card.dp)
    // The horizontal scroll state is only used by the table; keeping it here means the horizontal
    // offset survives recomposition of the table branch.
    val horizontalScroll = rememberScrollState()
    // Both the list and grid states are always remembered, even though only one is displayed, so
    // the scroll effect can target either one without knowing which layout composed it.
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    // Reruns only when scrollRequest or the task count changes, so the caller bumps scrollRequest
    // to scroll again to the same id. A request of 0 or less never scrolls. With scrollRequest =
    // 3, scrollToTaskId = "b" and tasks [a, b, c], index is 1 and the visible state scrolls to
    // item 1; an id not in the list gives -1 and nothing happens.
    LaunchedEffect(scrollRequest, tasks.size) {
        val target = if (scrollRequest > 0) scrollToTaskId else null
        val index = target?.let { id -> tasks.indexOfFirst { it.id == id } } ?: -1
        if (index >= 0) {
            if (wideShort) gridState.scrollToItem(index) else listState.scrollToItem(index)
        }
    }
    Surface(
        modifier = modifier,
        shape = radius,
        color = colors.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, colors.border),
    ) {
        // Cards are used for any compact window, and also for wideShort whatever the window size;
        // only a non-compact window without wideShort gets the table.
        if (
            LocalWindowEnvelope.current == WindowEnvelope.COMPACT || wideShort
        ) {
            // The column count only matters for the grid: wideShort uses wideShortCardColumns, and
            // otherwise 1 is passed, though the plain list path ignores it.
            ScheduleTaskCards(
                tasks, phases, now, lang, devices, tags, selectedTaskId, listState,
                gridState, if (wideShort) wideShortCardColumns else 1, wideShort,
                onSelect, onEdit, onToggle,
            )
        } else {
            // maxWidth is the width this surface gives its content. With 1030dp there, extra is
            // 200dp, plan becomes 280dp, rule 300dp and the column is 1030dp wide; below 830dp,
            // extra clamps to 0 and the horizontal scroll reveals the clipped columns.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Width beyond the minimum table width is shared by the plan and rule columns.
                val extra = (maxWidth - SCHEDULE_TABLE_MIN_WIDTH.dp).coerceAtLeast(0.dp)
                val planWidth = SCHEDULE_PLAN_MIN_WIDTH.dp + extra / 2
                val ruleWidth = SCHEDULE_RULE_MIN_WIDTH.dp + extra / 2
                // The fixed width gives the horizontal scroll a definite content size and makes
                // the header and every row share the same total width, so their cells line up.
                Column(
                    Modifier
                        .horizontalScroll(horizontalScroll)
                        .width(SCHEDULE_TABLE_MIN_WIDTH.dp + extra),
                ) {
                    // The header sits outside the LazyColumn, so it stays in place while rows
                    // scroll vertically, but it moves horizontally with them because both are
                    // inside the scrolled Column.
                    TableHeader(planWidth, ruleWidth, lang)
                    LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        // Items are keyed by task id, which lets Compose keep each row's
                        // remembered focus state when tasks reorder; Compose requires these keys
                        // to be unique within the list.
                        items(tasks.size, key = { tasks[it].id }) { index ->
                            val task = tasks[index]
                            // A device id with no matching device gives a null name, which is
                            // passed straight to planText.
                            val deviceName = devices.deviceById(task.deviceId)?.displayName()
                            ScheduleTaskRow(
                                task, phases[task.id], now, lang,
                                ScheduleFormatting.planText(task, deviceName, channelName(tags, task)),
                                task.id == selectedTaskId, planWidth, ruleWidth,
                                onClick = { onSelect(task.id) },
                                onEdit = { onEdit(task.id) },
                                onToggle = { onToggle(task) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds the card layout: a fixed-column grid when wideShort is set, otherwise a single-column
 * list, each bound to the scroll state the parent scrolls.
 */
@Composable
private fun ScheduleTaskCards(
    tasks: List<ScheduledTask>,
    phases: Map<String, PhaseInfo>,
    now: Instant,
    lang: AppLanguage,
    devices: DeviceManager,
    tags: TagDatabase,
    selectedTaskId: String?,
    listState: LazyListState,
    gridState: LazyGridState,
    columns: Int,
    wideShort: Boolean,
    onSelect: (String) -> Unit,
    onEdit: (String) -> Unit,
    onToggle: (ScheduledTask) -> Unit,
) {
    // A single card lambda is shared by the grid and list branches, so both look up phase info,
    // device and channel names, and build the short and full plan texts in the same way.
    val card: @Composable (ScheduledTask) -> Unit = { task ->
        val info = phases[task.id]
        val deviceName = devices.deviceById(task.deviceId)?.displayName()
        val channelName = channelName(tags, task)
        val compact = ScheduleFormatting.compactPlanText(task, deviceName, channelName)
        val plan = ScheduleFormatting.planText(task, deviceName, channelName)
        CompactTaskCard(
            task, info, now, lang, compact, plan, task.id == selectedTaskId,
            onClick = { onSelect(task.id) },
            onEdit = { onEdit(task.id) },
            onToggle = { onToggle(task) },
        )
    }
    // Both branches carry the same test tag, so tests find the card container whichever layout is
    // active.
    if (wideShort) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize().testTag("schedule-task-cards"),
            state = gridState,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(tasks.size, key = { tasks[it].id }) { index -> card(tasks[index]) }
        }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("schedule-task-cards"),
            state = listState,
        ) {
            items(tasks.size, key = { tasks[it].id }) { index -> card(tasks[index]) }
        }
    }
}

/**
 * One task shown as a three-line card: short plan text with status, then the rule with the toggle
 * action, then type and next action. The full plan text is used only in the accessibility
 * description.
 */
@Composable
private fun CompactTaskCard(
    task: ScheduledTask,
    info: PhaseInfo?,
    instant: Instant,
    language: AppLanguage,
    compactText: String,
    planText: String,
    selected: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
) {
    val colors = LocalHubColors.current
    val status = ScheduleFormatting.statusOf(task, info, language)
    val statusColor = statusColor(status.tone)
    val type = ScheduleFormatting.typeText(task.type, language)
    val rule = ScheduleFormatting.ruleText(task, language)
    val next = ScheduleFormatting.nextActionText(task, info, instant, language)
    // Done tasks show a dash and get no button; otherwise the label is one of two localized
    // strings chosen by task.enabled.
    val action = if (task.state == "done") "—" else desktopTextFor(
        if (task.enabled) "暂停" else "恢复", language,
    )
    // Set by onFocusChanged on the toggle button further down and read by the key handler, so
    // Enter knows whether the button or the card holds focus.
    var actionFocused by remember { mutableStateOf(false) }
    // The height is a minimum of 72dp, so a rule wrapping to two lines grows the card instead of
    // clipping it, unlike the fixed-height table row.
    val rowModifier = (
        Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .background(if (selected) colors.selection else Color.Transparent)
    ).hubFocusRing()
        // The key handler sits before the clickable and focusable, so it sees Enter and Space
        // whichever of their focus targets holds focus.
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (event.key) {
                // When the toggle button has focus, returning false lets Enter reach the button,
                // which toggles; otherwise Enter opens the editor and is consumed.
                Key.Enter -> if (actionFocused) false else { onEdit(); true }
                // Space is always consumed and calls onToggle, whichever target holds focus.
                Key.Spacebar -> { onToggle(); true }
                else -> false
            }
        }
        .combinedClickable(onClick = onClick, onDoubleClick = { onClick(); onEdit() })
        .focusable()
        .semantics(mergeDescendants = false) {
            // The description joins plan, type, status and action label; mergeDescendants = false
            // keeps the child texts and the button as their own semantics nodes.
            contentDescription = "$planText, $type, ${status.text}, $action"
        }
        .testTag("task-row-${task.id}")
    Column {
        Column(
            modifier = rowModifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // compactText takes the remaining width and ellipsizes to one line, so the status dot
            // and label always stay visible at the right.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    compactText,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    color = colors.text,
                    style = scheduleTextStyle(1, FontWeight.Medium),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Box(Modifier.size(8.dp).background(statusColor, CircleShape))
                Spacer(Modifier.width(6.dp))
                Text(
                    status.text,
                    color = statusColor,
                    style = scheduleTextStyle(1, FontWeight.Medium),
                    maxLines = 1,
                )
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The rule may use up to two lines before ellipsizing, and its weight leaves room
                // for the action at the end of the row.
                Text(
                    rule,
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    style = scheduleTextStyle(1, FontWeight.Normal),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                if (task.state == "done") {
                    Text(
                        "—",
                        modifier = Modifier.padding(horizontal = 8.dp),
                        color = colors.textDisabled,
                        style = scheduleTextStyle(1, FontWeight.Normal),
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // The button's min height of 40dp keeps it a usable touch target inside the
                    // card.
                    TextButton(
                        onClick = onToggle,
                        modifier = Modifier
                            .heightIn(min = 40.dp)
                            .onFocusChanged { actionFocused = it.isFocused }
                            .scheduleFocusRing()
                            .testTag("row-action-${task.id}"),
                        colors = ButtonDefaults.textButtonColors(contentColor = colors.accent),
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) {
                        Text(action, style = scheduleTextStyle(1, FontWeight.Medium), maxLines = 1)
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    type,
                    color = colors.textSecondary,
                    style = scheduleTextStyle(0, FontWeight.Normal),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.width(8.dp))
                // This inner Row takes the remaining width and right-aligns its content, so the
                // next-action label and value sit at the card's right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        desktopTextFor("下次动作", language),
                        color = colors.textSecondary,
                        style = scheduleTextStyle(0, FontWeight.Normal),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(4.dp))
                    // weight with fill = false lets the value shrink and ellipsize when space runs
                    // out without stretching to fill the row when it is short.
                    Text(
                        next,
                        modifier = Modifier.weight(1f, fill = false),
                        color = colors.textSecondary,
                        style = scheduleTextStyle(0, FontWeight.Normal),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // The 1dp divider is drawn outside the padded card modifier, so it spans the full width
        // and is not highlighted with the selection background.
        Box(
            Modifier.fillMaxWidth().height(1.dp).background(colors.surfaceSunken),
        )
    }
}

/**
 * One table row, with cell widths that must match TableHeader in the same order. Input handling is
 * the same as CompactTaskCard: click selects, double click edits, Enter edits unless the action
 * button is focused, Space toggles. Each text cell is a single ellipsized line with a tooltip.
 */
@Composable
internal fun ScheduleTaskRow(
    task: ScheduledTask,
    info: PhaseInfo?,
    instant: Instant,
    language: AppLanguage,
    planText: String,
    selected: Boolean,
    planWidth: androidx.compose.ui.unit.Dp,
    ruleWidth: androidx.compose.ui.unit.Dp,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
) {
    val colors = LocalHubColors.current
    val status = ScheduleFormatting.statusOf(task, info, language)
    val statusColor = statusColor(status.tone)
    val type = ScheduleFormatting.typeText(task.type, language)
    val rule = ScheduleFormatting.ruleText(task, language)
    val next = ScheduleFormatting.nextActionText(task, info, instant, language)
    val action = if (task.state == "done") "—" else desktopTextFor(
        if (task.enabled) "暂停" else "恢复", language,
    )
    var actionFocused by remember { mutableStateOf(false) }
    val rowModifier = (
        Modifier
            .fillMaxWidth()
            .height(HubTokens.Schedule.rowHeight.dp)
            .background(if (selected) colors.selection else Color.Transparent)
    ).hubFocusRing()
        // The key handler sits before the clickable and focusable, so it sees Enter and Space
        // whichever of their focus targets holds focus.
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (event.key) {
                // Returning false while the action button is focused passes Enter on to the
                // button, so it toggles instead of opening the editor.
                Key.Enter -> if (actionFocused) false else { onEdit(); true }
                // Space is consumed and calls onToggle whichever of the row and its button is
                // focused.
                Key.Spacebar -> { onToggle(); true }
                else -> false
            }
        }
        .combinedClickable(onClick = onClick, onDoubleClick = { onClick(); onEdit() })
        .focusable()
        .semantics(mergeDescendants = false) {
            contentDescription = "$planText, $type, ${status.text}, $action"
        }
        .testTag("task-row-${task.id}")
    Column {
        Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
            // The plan and rule cells use the widths computed from the available space; the other
            // four use the fixed constants, matching the header cells.
            Box(Modifier.width(planWidth).padding(horizontal = 8.dp)) {
                CellText(planText, scheduleTextStyle(1, FontWeight.Medium), colors.text)
            }
            Box(Modifier.width(SCHEDULE_TYPE_COLUMN.dp).padding(horizontal = 8.dp)) {
                CellText(type, scheduleTextStyle(1, FontWeight.Normal), colors.textSecondary)
            }
            Box(Modifier.width(ruleWidth).padding(horizontal = 8.dp)) {
                CellText(rule, scheduleTextStyle(1, FontWeight.Normal), colors.text)
            }
            Box(Modifier.width(SCHEDULE_NEXT_COLUMN.dp).padding(horizontal = 8.dp)) {
                CellText(
                    next, scheduleTextStyle(1, FontWeight.Normal), colors.textSecondary,
                )
            }
            // The status cell shows a coloured dot before the text, both taking their colour from
            // the status tone.
            Box(Modifier.width(SCHEDULE_STATUS_COLUMN.dp).padding(horizontal = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).background(statusColor, CircleShape))
                    Spacer(Modifier.width(6.dp))
                    CellText(
                        status.text, scheduleTextStyle(1, FontWeight.Medium), statusColor,
                    )
                }
            }
            // The action cell centres its content, matching the centred action header.
            Box(
                Modifier.width(SCHEDULE_ACTION_COLUMN.dp).padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (task.state == "done") {
                    Text(
                        "—",
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.textDisabled,
                        style = scheduleTextStyle(1, FontWeight.Normal),
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // The button height comes from the control token, which must fit inside the
                    // row height or the button is clipped.
                    TextButton(
                        onClick = onToggle,
                        modifier = Modifier
                            .height(HubTokens.Control.buttonHeight.dp)
                            .onFocusChanged { actionFocused = it.isFocused }
                            .scheduleFocusRing()
                            .testTag("row-action-${task.id}"),
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = colors.accent,
                        ),
                        contentPadding = PaddingValues(horizontal = 8.dp),
                    ) {
                        Text(action, style = scheduleTextStyle(1, FontWeight.Medium), maxLines = 1)
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.surfaceSunken))
    }
}

/**
 * Header cells are declared in the same order and with the same widths as ScheduleTaskRow's cells;
 * reordering or resizing one without the other misaligns the columns.
 */
@Composable
internal fun TableHeader(
    planWidth: androidx.compose.ui.unit.Dp,
    ruleWidth: androidx.compose.ui.unit.Dp,
    language: AppLanguage,
) {
    val colors = LocalHubColors.current
    Row(
        Modifier.fillMaxWidth().height(HubTokens.Control.tableHeaderHeight.dp).background(colors.surfaceSunken),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderCell(desktopTextFor("计划", language), planWidth, "header-plan")
        HeaderCell(desktopTextFor("类型", language), SCHEDULE_TYPE_COLUMN.dp, "header-type")
        HeaderCell(desktopTextFor("规则", language), ruleWidth, "header-rule")
        HeaderCell(desktopTextFor("下次动作", language), SCHEDULE_NEXT_COLUMN.dp, "header-next")
        HeaderCell(desktopTextFor("状态", language), SCHEDULE_STATUS_COLUMN.dp, "header-status")
        HeaderCell(
            desktopTextFor("操作", language), SCHEDULE_ACTION_COLUMN.dp, "header-action",
            center = true,
        )
    }
}

/**
 * A single header label, start-aligned unless center is set; the test tag lets tests locate each
 * column header.
 */
@Composable
private fun HeaderCell(
    text: String,
    width: androidx.compose.ui.unit.Dp,
    tag: String,
    center: Boolean = false,
) {
    val colors = LocalHubColors.current
    Box(
        modifier = Modifier.width(width).padding(horizontal = 8.dp).testTag(tag),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text,
            modifier = Modifier.fillMaxWidth(),
            color = colors.textSecondary,
            style = scheduleTextStyle(0, FontWeight.Medium),
            textAlign = if (center) TextAlign.Center else TextAlign.Start,
        )
    }
}

/**
 * Shows text on one line with an ellipsis and wraps it in a plain tooltip that always contains the
 * full text, so clipped cells can still be read.
 */
@Composable
private fun CellText(text: String, style: TextStyle, color: Color) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(text) } },
        state = rememberTooltipState(),
    ) {
        Text(
            text,
            color = color,
            style = style,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Centred placeholder with a title, a short explanation and a create button that calls onCreate;
 * it uses the same card radius and border as the task table.
 */
@Composable
fun ScheduleEmptyState(
    lang: AppLanguage,
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(HubTokens.Radius.card.dp),
        color = colors.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, colors.border),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                desktopTextFor("还没有执行计划。", lang),
                modifier = Modifier.testTag("empty-title"),
                color = colors.text,
                style = scheduleTextStyle(3, FontWeight.SemiBold),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                desktopTextFor("创建计划后，系统会按设定时间切换通道电源。", lang),
                color = colors.textSecondary,
                style = scheduleTextStyle(1, FontWeight.Normal),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            HubButton(
                desktopTextFor("新建计划", lang),
                onClick = onCreate,
                modifier = Modifier.testTag("empty-new-plan"),
                height = HubTokens.Control.buttonHeightComfortable.dp,
            )
        }
    }
}

/**
 * Maps each status tone to a colour from the hub palette. The when has no else, so adding a tone
 * to ScheduleStatusTone requires a branch here.
 */
@Composable
fun statusColor(tone: ScheduleStatusTone): Color {
    val colors = LocalHubColors.current
    return when (tone) {
        ScheduleStatusTone.Success -> colors.successText
        ScheduleStatusTone.Warning -> colors.warningText
        ScheduleStatusTone.Error -> colors.errorText
        // Neutral shares the secondary text colour, so neutral statuses match other secondary cell
        // text.
        ScheduleStatusTone.Neutral -> colors.textSecondary
        ScheduleStatusTone.Disabled -> colors.textDisabled
    }
}

/**
 * Looks up the task's channel among the channels of its own device and uses its display name. When
 * no channel matches, the raw channelId is returned, so the plan text always has a channel label.
 */
internal fun channelName(tags: TagDatabase, task: ScheduledTask): String {
    return tags.channels(task.deviceId)
        .firstOrNull { it.id == task.channelId }
        ?.displayName()
        ?: task.channelId
}
