/*
 * Builds the schedule workspace, a Compose screen that lists scheduled tasks, inspects one of them
 * and opens dialogs to create, edit and delete plans or to clear run records. A
 * ScheduleWorkspaceState made from the Scheduler supplies tasks, phases, missed count, records and
 * a tick as flows, which the screen collects into Compose state. Which dialog or overlay shows is
 * held in saveable local state, and the callbacks passed into child composables update it. The
 * window envelope and the available width decide the layout: a detail column beside the table, the
 * detail stacked under the table, or a full-screen overlay. Device and tag lookups turn task ids
 * into display names for the channel options and the delete prompt.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.core.scheduler.Scheduler
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubDialog
import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.HubFonts
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.desktopText
import com.talvifen.hub.ui.design.desktopTextFor
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

const val SCHEDULE_LOG_TAG = "ScheduleWorkspace"

/**
 * Indexes HubTokens.Font.sizeScale directly, so an index outside that list throws; the callers
 * here use indexes 1, 3 and 4.
 */
fun scheduleTextStyle(index: Int, weight: FontWeight): TextStyle =
    TextStyle(
        fontSize = HubTokens.Font.sizeScale[index].sp,
        fontWeight = weight,
        fontFamily = HubFonts.display,
    )

/**
 * Gives the schedule screen one name for the shared hub focus ring, so every focusable control
 * here uses the same ring.
 */
@Composable
fun Modifier.scheduleFocusRing(): Modifier = hubFocusRing()

/**
 * Uses the system clock, then hands off to the overload that takes a clock function.
 */
@Composable
fun ScheduleWorkspaceScreen(
    scheduler: Scheduler,
    tags: TagDatabase,
    devices: DeviceManager,
    scope: CoroutineScope,
) {
    // Instant::now is read again on each tick, so displayed times follow real time.
    ScheduleWorkspaceScreen(scheduler, tags, devices, scope, Instant::now)
}

/**
 * Takes the clock as a parameter so callers can supply a fixed or advancing time source in place
 * of Instant::now.
 */
@Composable
fun ScheduleWorkspaceScreen(
    scheduler: Scheduler,
    tags: TagDatabase,
    devices: DeviceManager,
    scope: CoroutineScope,
    now: () -> Instant,
) {
    val colors = LocalHubColors.current
    val language = LocalAppLanguage.current
    val envelope = LocalWindowEnvelope.current
    // Only the EXPANDED envelope shows the detail inline; every other envelope falls back to the
    // full-screen detail overlay.
    val expanded = envelope == WindowEnvelope.EXPANDED
    // Keyed on scheduler, so a new Scheduler gets a fresh state object and the old one stops being
    // used.
    val state = remember(scheduler) { ScheduleWorkspaceState(scheduler) }
    // state.run() runs as long as this state stays in composition; it is cancelled when the screen
    // leaves and restarted when the state is replaced.
    LaunchedEffect(state) { state.run() }

    // This counter's value is never used; it only exists to be read, so that a rename invalidates
    // this scope and names are looked up again.
    var nameRevision by remember { mutableIntStateOf(0) }
    // Read so that device and channel renames recompose the screen
    nameRevision
    // Both flows are collected in child coroutines of one effect, so they run side by side and
    // both stop when devices changes or the screen leaves.
    LaunchedEffect(devices) {
        launch { devices.deviceChanged.collect { nameRevision++ } }
        launch { devices.deviceListChanged.collect { nameRevision++ } }
    }

    val tasks by state.tasks.collectAsState()
    val phases by state.phases.collectAsState()
    val missedCount by state.missedCount.collectAsState()
    val records by state.records.collectAsState()
    val tick by state.tick.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // The instant is cached per tick, so all children agree on one "now" during a recomposition
    // and it moves forward only when the state emits a new tick.
    val currentInstant = remember(tick) { now() }
    // The selection and dialog flags survive configuration changes; detailRevision and
    // locateRequest do not, since they only trigger rebuilds and scrolls.
    var selectedTaskId by rememberSaveable { mutableStateOf<String?>(null) }
    var sheetOpen by rememberSaveable { mutableStateOf(false) }
    var detailOpen by rememberSaveable { mutableStateOf(false) }
    var editingTaskId by rememberSaveable { mutableStateOf<String?>(null) }
    var deleteTaskId by rememberSaveable { mutableStateOf<String?>(null) }
    var clearLogOpen by rememberSaveable { mutableStateOf(false) }
    var recordsOpen by rememberSaveable { mutableStateOf(false) }
    var detailRevision by remember { mutableIntStateOf(0) }
    // Bumped by "locate conflict" in the plan dialog; the table scrolls to the selected task.
    var locateRequest by remember { mutableIntStateOf(0) }

    // sheetOpen is only set to false in the shown code; this handler stays off while the compact
    // detail overlay is up, so Back closes that overlay first.
    BackHandler(enabled = sheetOpen && (!detailOpen || expanded)) { sheetOpen = false }
    // Back closes the compact detail overlay.
    BackHandler(enabled = detailOpen && !expanded) { detailOpen = false }

    // Runs each time the task list changes, so that state.selectionAfter can move the selection
    // off a task that is gone. A null result means nothing can be shown, so the compact overlay is
    // closed as well.
    LaunchedEffect(tasks) {
        val next = state.selectionAfter(tasks, selectedTaskId)
        if (next != selectedTaskId) {
            selectedTaskId = next
        }
        if (next == null) {
            detailOpen = false
        }
    }

    // Restarted when the language changes, so messages are formatted in the current language.
    // showSnackbar suspends until the snackbar is dismissed, so it is launched in the outer scope
    // to keep this collection receiving further messages.
    LaunchedEffect(state, language) {
        state.persistence.collect { message ->
            scope.launch { snackbar.showSnackbar(message.text(language)) }
        }
    }

    // Selection alone suffices in the expanded layout, where the inspector is always visible;
    // compact layouts also open the overlay.
    fun selectTask(taskId: String) {
        selectedTaskId = taskId
        if (!expanded) {
            detailOpen = true
        }
    }

    // Local names shadow the top-level functions of the same shape, and the function references
    // passed to children resolve to these locals.
    fun toggleTask(task: ScheduledTask) = toggleTask(state, task)

    fun openNewDialog() {
        editingTaskId = NEW_TASK_REQUEST
    }

    // Both are looked up by id on each recomposition, so a deleted or unknown id yields null and
    // its panel or dialog disappears.
    val selectedTask = tasks.firstOrNull { it.id == selectedTaskId }
    val deletingTask = tasks.firstOrNull { it.id == deleteTaskId }

    // The task table, or the empty state while there is no plan.
    val taskList: @Composable (Modifier) -> Unit = { modifier ->
        if (tasks.isEmpty()) {
            ScheduleEmptyState(lang = language, onCreate = ::openNewDialog, modifier = modifier)
        } else {
            // scrollToTaskId and scrollRequest together let the table scroll again to the same
            // task when only locateRequest changes.
            ScheduleTaskTable(
                tasks = tasks,
                phases = phases,
                now = currentInstant,
                lang = language,
                devices = devices,
                tags = tags,
                selectedTaskId = selectedTaskId,
                scrollToTaskId = selectedTaskId,
                scrollRequest = locateRequest,
                onSelect = ::selectTask,
                onEdit = { editingTaskId = it },
                onToggle = ::toggleTask,
                modifier = modifier,
            )
        }
    }
    // The inspector of the selected task; phase is null for non-periodic tasks.
    val detailPanel: @Composable (Modifier) -> Unit = { modifier ->
        ScheduleInspector(
            task = selectedTask,
            phase = selectedTask?.let { phases[it.id] },
            now = currentInstant,
            lang = language,
            devices = devices,
            tags = tags,
            onToggle = ::toggleTask,
            onEdit = { editingTaskId = it.id },
            onDelete = { deleteTaskId = it.id },
            modifier = modifier,
        )
    }

    // The width check uses the real constraints of this box, not the window envelope, so a narrow
    // expanded window still stacks.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, with a 600dp table minimum, a 16dp gap and a 320dp detail minimum the
        // threshold is 936dp, so a 900dp box stacks the detail under the list.
        val singleColumn = maxWidth < SCHEDULE_WIDE_MIN_WIDTH.dp
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.background),
            horizontalArrangement = Arrangement.spacedBy(SCHEDULE_ZONE_GAP.dp),
        ) {
            // Weight 1 makes this column take all width not used by the fixed-width detail column
            // beside it.
            Column(
                Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(SCHEDULE_ZONE_GAP.dp),
            ) {
                ScheduleShutter.Expanded {
                    TitleBand(language = language, onNewPlan = ::openNewDialog)
                    ScheduleSummaryBand(
                        tasks = tasks,
                        lang = language,
                        recordsOpen = recordsOpen,
                        onPauseAll = state::pauseAll,
                        onResumeAll = state::resumeAll,
                        onToggleRecords = { recordsOpen = !recordsOpen },
                    )
                }
                // Shown only while there are missed actions; acknowledging clears the count in the
                // state, and the banner then fades out.
                AnimatedVisibility(
                    visible = missedCount > 0,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    MissedBanner(
                        count = missedCount,
                        lang = language,
                        onAcknowledge = { state.clearMissed() },
                    )
                }
                // Expanded but too narrow: the inspector goes below the table with a bounded
                // height, and the table takes the rest of the column's height.
                if (singleColumn && expanded) {
                    Column(
                        Modifier.weight(1f).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(SCHEDULE_ZONE_GAP.dp),
                    ) {
                        taskList(Modifier.weight(1f).fillMaxWidth())
                        // Keyed on detailRevision, so an edit throws away the inspector's
                        // remembered state and rebuilds it from the edited task.
                        key(detailRevision) {
                            detailPanel(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = SCHEDULE_DETAIL_MIN.dp, max = SCHEDULE_MAX_HEIGHT.dp),
                            )
                        }
                    }
                } else {
                    // In compact layouts the table fills the column, and the detail shows only as
                    // the overlay below.
                    taskList(Modifier.weight(1f).fillMaxWidth())
                }
                ScheduleShutter.Expanded {
                    // Opened and closed with the summary band's run-records button.
                    if (recordsOpen) {
                        ScheduleRecordsPanel(
                            records = records,
                            lang = language,
                            devices = devices,
                            tags = tags,
                            onClear = { clearLogOpen = true },
                            onClose = { recordsOpen = false },
                        )
                    }
                }
            }
            // Wide expanded layout: the inspector gets its own column at its minimum width, beside
            // the table.
            if (expanded && !singleColumn) {
                ScheduleShutter.Expanded {
                    key(detailRevision) {
                        detailPanel(Modifier.width(SCHEDULE_DETAIL_MIN.dp).fillMaxHeight())
                    }
                }
            }
        }

        // Drawn after the Row inside the same box, so it covers the whole workspace while the
        // compact detail is open.
        AnimatedVisibility(
            modifier = Modifier.fillMaxSize(),
            visible = detailOpen && !expanded,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The opaque background hides the table, and the pointer input makes the overlay take
            // hits, so taps do not reach the list drawn beneath it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(colors.background)
                    .pointerInput(Unit) {},
            ) {
                key(detailRevision) {
                    Column(Modifier.fillMaxSize()) {
                        // Closing clears sheetOpen too, so a later Back does not find a sheet
                        // still marked open.
                        HubButton(
                            text = desktopTextFor("关闭", language),
                            onClick = {
                                sheetOpen = false
                                detailOpen = false
                            },
                            modifier = Modifier.align(Alignment.End).padding(8.dp).testTag("detail-close"),
                            variant = HubButtonVariant.Secondary,
                        )
                        detailPanel(Modifier.weight(1f).fillMaxWidth())
                    }
                }
            }
        }

        // Aligned inside the constraints box, so snackbars sit at the bottom over whichever layout
        // is active.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // editingTaskId doubles as the dialog switch: null shows nothing, NEW_TASK_REQUEST opens a
    // blank plan, and a task id opens that task. An id not found in tasks also gives a null
    // editingTask, so the dialog opens as for a new plan.
    editingTaskId?.let { request ->
        val editing = if (request != NEW_TASK_REQUEST) tasks.firstOrNull { it.id == request } else null
        // Passing the edited task keeps its channel in the options even after its device or
        // channel has been removed.
        val options = channelOptions(devices, tags, editing)
        // The dialog's starting date is today's date in the system zone, taken from the
        // tick-cached instant rather than a fresh clock read.
        val dialogDay = currentInstant.atZone(ZoneId.systemDefault()).toLocalDate()
        SchedulePlanDialog(
            scheduler = scheduler,
            editingTask = editing,
            channels = options,
            lang = language,
            initialDate = dialogDay,
            onDismiss = { editingTaskId = null },
            onLocateConflict = { id ->
                selectedTaskId = id
                locateRequest++
            },
            onCreated = { id ->
                selectedTaskId = id
                editingTaskId = null
                if (!expanded) {
                    // Selecting the created task and, on compact layouts, opening the overlay
                    // brings the new plan into view once the dialog closes.
                    detailOpen = true
                }
            },
            onEdited = { id ->
                selectedTaskId = id
                editingTaskId = null
                if (!expanded) {
                    // Unlike creation, an edit also bumps detailRevision so an inspector already
                    // showing this task rebuilds with the new values.
                    detailOpen = true
                }
                detailRevision++
            },
        )
    }

    // The prompt fills %1 with the device and channel names from planName; confirming removes the
    // task, and either button clears deleteTaskId.
    deletingTask?.let { task ->
        HubDialog(
            title = desktopText("删除计划"),
            text = desktopTextFor("删除「%1」？此操作无法撤销。", language).replace("%1", planName(devices, tags, task)),
            confirmText = desktopText("删除"),
            onConfirm = {
                state.removeTask(task.id)
                deleteTaskId = null
            },
            onDismiss = { deleteTaskId = null },
            dismissLabel = desktopText("取消"),
            destructive = true,
        )
    }

    // Clearing the run records asks for confirmation, and the dialog closes on either choice.
    if (clearLogOpen) {
        HubDialog(
            title = desktopText("清除运行流水"),
            text = desktopText("将删除全部运行流水，且无法恢复。是否继续？"),
            confirmText = desktopText("清除"),
            onConfirm = {
                state.clearRecords()
                clearLogOpen = false
            },
            onDismiss = { clearLogOpen = false },
            dismissLabel = desktopText("取消"),
            destructive = true,
        )
    }
}

/**
 * A title and subtitle in a weighted column beside the new-plan button; the subtitle ellipsizes
 * after two lines so a long translation cannot push the button away.
 */
@Composable
internal fun TitleBand(language: AppLanguage, onNewPlan: () -> Unit) {
    val colors = LocalHubColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                desktopTextFor("执行计划", language),
                modifier = Modifier.testTag("schedule-title"),
                style = scheduleTextStyle(4, FontWeight.SemiBold),
                color = colors.text,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                desktopTextFor("按设备通道编排上电与断电", language),
                style = scheduleTextStyle(1, FontWeight.Normal),
                color = colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        HubButton(
            text = desktopTextFor("新建计划", language),
            onClick = onNewPlan,
            modifier = Modifier.scheduleFocusRing().testTag("new-plan"),
            variant = HubButtonVariant.Primary,
            height = HubTokens.Control.buttonHeightComfortable.dp,
        )
    }
}

/**
 * The banner's minimum height matches the summary band's height token, and the warning colour is
 * shared by the border and the icon.
 */
@Composable
internal fun MissedBanner(
    count: Int,
    lang: AppLanguage,
    onAcknowledge: () -> Unit,
) {
    val colors = LocalHubColors.current
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = HubTokens.Schedule.summaryHeight.dp)
            .testTag("missed-banner"),
        shape = RoundedCornerShape(HubTokens.Radius.control.dp),
        color = colors.surfaceSunken,
        border = BorderStroke(1.dp, colors.warningText),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("⚠", style = scheduleTextStyle(3, FontWeight.Normal), color = colors.warningText)
            Text(
                desktopTextFor("%1 个动作已错过", lang).replace("%1", count.toString()),
                style = scheduleTextStyle(1, FontWeight.Normal),
                color = colors.text,
                modifier = Modifier.weight(1f),
            )
            HubButton(
                text = desktopTextFor("知道了", lang),
                onClick = onAcknowledge,
                modifier = Modifier.scheduleFocusRing().testTag("missed-ack"),
                variant = HubButtonVariant.Secondary,
                height = HubTokens.Control.buttonHeight.dp,
                contentPadding = PaddingValues(horizontal = 24.dp),
            )
        }
    }
}

// Dialog request value that opens the plan dialog for a new task
private const val NEW_TASK_REQUEST = "new"

/**
 * The table minimum, this gap and the detail minimum are added together below to give the width
 * threshold.
 */
private val SCHEDULE_ZONE_GAP = HubTokens.SpaceSemantic.betweenGroups
private val SCHEDULE_DETAIL_MIN = HubTokens.Schedule.inspectorMinWidth
private val SCHEDULE_MAX_HEIGHT = HubTokens.Schedule.inspectorMaxWidth
// Narrower than the table's minimum width plus the detail column, the detail goes under the list.
private val SCHEDULE_WIDE_MIN_WIDTH = SCHEDULE_TABLE_MIN_WIDTH + SCHEDULE_ZONE_GAP + SCHEDULE_DETAIL_MIN

/** Frame of the screen's zones (title, records, detail column); shows its content as it is. */
object ScheduleShutter {
    /**
     * Emits its content unchanged, so wrapping a zone in it adds no layout or behaviour.
     */
    @Composable
    fun Expanded(content: @Composable () -> Unit) = content()
}

/**
 * Tasks in state "done" are left as they are; any other task is paused when enabled and resumed
 * when disabled.
 */
internal fun toggleTask(state: ScheduleWorkspaceState, task: ScheduledTask) {
    if (task.state == "done") {
        return
    }
    if (task.enabled) {
        state.pauseTask(task.id)
    } else {
        state.resumeTask(task.id)
    }
}

/**
 * Opens the plan dialog for a new task by writing the new-task request value into the given state
 * holder.
 */
internal fun openNewDialog(dialogTarget: MutableState<String?>) {
    dialogTarget.value = NEW_TASK_REQUEST
}

// In a compact envelope, selecting a task also opens the detail.
internal fun selectTask(expanded: Boolean, selectedTaskId: MutableState<String?>, detailOpen: MutableState<Boolean>, id: String) {
    selectedTaskId.value = id
    if (!expanded) {
        detailOpen.value = true
    }
}

/**
 * Lists every channel of every device in device order, with each channel's current online flag.
 */
private fun channelOptions(
    devices: DeviceManager,
    tags: TagDatabase,
    editing: ScheduledTask?,
): List<ChannelOption> {
    val list = ArrayList<ChannelOption>()
    devices.devices().forEach { device ->
        tags.channels(device.id).forEach { channel ->
            list.add(
                ChannelOption(
                    deviceId = device.id,
                    channelId = channel.id,
                    deviceName = device.displayName(),
                    channelName = channel.displayName(),
                    online = channel.online,
                ),
            )
        }
    }
    // Keep the edited task's channel selectable even when it is no longer listed
    if (editing != null && list.none {
            it.deviceId == editing.deviceId && it.channelId == editing.channelId
        }
    ) {
        val device = devices.deviceById(editing.deviceId)
        val channel = tags.channels(editing.deviceId).firstOrNull { it.id == editing.channelId }
        list.add(
            ChannelOption(
                deviceId = editing.deviceId,
                channelId = editing.channelId,
                deviceName = device?.displayName() ?: editing.deviceId,
                channelName = channel?.displayName() ?: editing.channelId,
                online = false,
            ),
        )
    }
    return list
}

/**
 * Names are null when the device or channel can no longer be found; ScheduleFormatting.planText
 * gets the task and those names and builds the label.
 */
private fun planName(devices: DeviceManager, tags: TagDatabase, task: ScheduledTask): String {
    val deviceName = devices.deviceById(task.deviceId)?.displayName()
    val channelName = tags.channels(task.deviceId).firstOrNull { it.id == task.channelId }?.displayName()
    return ScheduleFormatting.planText(task, deviceName, channelName)
}
