package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.core.scheduler.Scheduler
import com.talvifen.hub.core.scheduler.TaskAction
import com.talvifen.hub.core.scheduler.TaskType
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.HubDropdown
import com.talvifen.hub.ui.components.hubActionButtonHeight
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopTextFor
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope
import com.talvifen.hub.ui.shell.isWideShort
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * New/edit plan dialog around [SchedulePlanDialogContent]. A successful save reports the task id
 * through [onCreated] or [onEdited]; "locate conflict" hands the conflicting task id on.
 */
@Composable
fun SchedulePlanDialog(
    scheduler: Scheduler,
    editingTask: ScheduledTask?,
    channels: List<ChannelOption>,
    lang: AppLanguage,
    initialDate: LocalDate,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
    onEdited: (String) -> Unit,
    onLocateConflict: (String) -> Unit = {},
) {
    val hub = LocalHubColors.current
    // One form per opened task: later refreshes of the task list don't reset the user's input.
    val form = remember(editingTask?.id) { SchedulePlanFormState(editingTask, channels, initialDate) }
    val revision = remember { mutableIntStateOf(0) }
    val showDatePicker = remember { mutableStateOf(false) }
    val showTimePicker = remember { mutableStateOf(false) }
    val cancelFocus = remember { FocusRequester() }
    val cancelFocusRequested = remember { booleanArrayOf(false) }
    val configuration = LocalConfiguration.current
    val wideShort = isWideShort(configuration.screenWidthDp.toFloat(), configuration.screenHeightDp.toFloat())
    val buttonHeight = hubActionButtonHeight()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.widthIn(max = 720.dp).padding(16.dp).testTag("plan-dialog"),
            shape = RoundedCornerShape(HubTokens.Radius.card.dp),
            color = hub.surface,
            border = BorderStroke(1.dp, hub.border),
        ) {
            SchedulePlanDialogContent(
                dialogPadding = if (wideShort) 12.dp else 24.dp,
                dialogGap = if (wideShort) 8.dp else 16.dp,
                form = form,
                lang = lang,
                wideShort = wideShort,
                hub = hub,
                compact = LocalWindowEnvelope.current == WindowEnvelope.COMPACT,
                revision = revision,
                buttonHeight = buttonHeight,
                onLocateConflict = onLocateConflict,
                showDatePicker = showDatePicker,
                showTimePicker = showTimePicker,
                cancelFocus = cancelFocus,
                cancelFocusRequested = cancelFocusRequested,
                onDismiss = onDismiss,
                editing = editingTask,
                submitWrite = null,
                scheduler = scheduler,
                onSaved = { id -> if (editingTask != null) onEdited(id) else onCreated(id) },
                submitButtonHeight = HubTokens.Control.buttonHeightComfortable.dp,
            )()
        }
    }
    if (showDatePicker.value) {
        // The picker works in UTC midnight millis.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = form.date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        schedulePlanDialogMutate(revision) {
                            form.selectDate(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
                        }
                    }
                    showDatePicker.value = false
                }) { Text(desktopTextFor("知道了", lang)) }
            },
        ) { DatePicker(pickerState) }
    }
    if (showTimePicker.value) {
        val timeState = rememberTimePickerState(form.hour, form.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { showTimePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    schedulePlanDialogMutate(revision) { form.setTime(timeState.hour, timeState.minute) }
                    showTimePicker.value = false
                }) { Text(desktopTextFor("知道了", lang)) }
            },
            text = { TimePicker(timeState) },
        )
    }
}

/** Runs one change of the form, then bumps [revision] so the fields read the form again. */
internal fun schedulePlanDialogMutate(revision: MutableIntState, block: () -> Unit) {
    block()
    revision.intValue += 1
}

private val PLAN_TYPES = listOf(
    TaskType.Once to "在指定日期与时间执行一次",
    TaskType.Daily to "每天在固定时间执行",
    TaskType.Weekly to "每周选定星期执行",
    TaskType.Periodic to "按通电/断电时长循环执行",
)

@Composable
internal fun FieldLabel(text: String) {
    Text(text, color = LocalHubColors.current.textSecondary, style = scheduleTextStyle(0, FontWeight.Medium))
}

// The type pickers read form.type, which is no snapshot state. They are never skipped, so every
// revision bump that recomposes the dialog body redraws the selection.
@Composable
@NonRestartableComposable
internal fun WideTypeRow(form: SchedulePlanFormState, lang: AppLanguage, onTypeSwitch: (TaskType) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PLAN_TYPES.forEach { (type, _) -> TypeChip(form, type, lang, onTypeSwitch) }
    }
}

@Composable
@NonRestartableComposable
internal fun CompactTypeGrid(form: SchedulePlanFormState, lang: AppLanguage, onTypeSwitch: (TaskType) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PLAN_TYPES.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pair.forEach { (type, _) -> TypeChip(form, type, lang, onTypeSwitch, Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
@NonRestartableComposable
internal fun TypeColumn(form: SchedulePlanFormState, lang: AppLanguage, onTypeSwitch: (TaskType) -> Unit) {
    Column(Modifier.width(HubTokens.Schedule.dialogTypeWidth.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FieldLabel(desktopTextFor("计划类型", lang))
        PLAN_TYPES.forEach { (type, description) ->
            TypeChip(form, type, lang, onTypeSwitch, description = desktopTextFor(description, lang))
        }
    }
}

@Composable
private fun TypeChip(
    form: SchedulePlanFormState,
    type: TaskType,
    lang: AppLanguage,
    onTypeSwitch: (TaskType) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    PlanChip(ScheduleFormatting.typeText(type, lang), form.type == type, "plan-type-${type.name}", modifier, description) {
        onTypeSwitch(type)
    }
}

@Composable
internal fun WideShortPlanFields(
    form: SchedulePlanFormState,
    lang: AppLanguage,
    readKey: Int,
    buttonHeight: Dp,
    onMf: (() -> Unit) -> Unit,
    onDateOpen: () -> Unit,
    onTimeOpen: () -> Unit,
    onLocateConflict: (String) -> Unit,
) = PlanFields(form, lang, compact = false, readKey, buttonHeight, onMf, onDateOpen, onTimeOpen, onLocateConflict)

/**
 * The fields of the plan type in [form]. [readKey] is the dialog's revision: it changes with every
 * change of the form, so this call is never skipped while the form changes.
 */
@Composable
internal fun PlanFields(
    form: SchedulePlanFormState,
    lang: AppLanguage,
    compact: Boolean,
    readKey: Int,
    buttonHeight: Dp,
    onMf: (() -> Unit) -> Unit,
    onDateOpen: () -> Unit,
    onTimeOpen: () -> Unit,
    onLocateConflict: (String) -> Unit,
) {
    val colors = LocalHubColors.current
    if (!form.hasChannels) {
        Text(
            desktopTextFor("当前没有可用的设备通道，无法创建计划。请先在「设备管理」连接设备，然后重新打开本表单。", lang),
            modifier = Modifier.testTag("plan-no-channels"),
            color = colors.errorText,
            style = scheduleTextStyle(1, FontWeight.Normal),
        )
        return
    }
    PlanField(desktopTextFor("目标通道", lang), compact) {
        HubDropdown(
            label = desktopTextFor("目标通道", lang),
            options = form.options.map { (it.deviceId to it.channelId) to it.display(lang) },
            selected = form.deviceId to form.channelId,
            modifier = Modifier.testTag("plan-channel"),
            height = buttonHeight,
            onSelect = { (deviceId, channelId) -> onMf { form.setChannel(deviceId, channelId) } },
        )
    }
    // Periodic plans always start with power on.
    if (form.type != TaskType.Periodic) {
        PlanField(desktopTextFor("通道动作", lang), compact) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(TaskAction.On, TaskAction.Off).forEach { action ->
                    PlanChip(ScheduleFormatting.actionText(action, lang), form.action == action, "plan-action-${action.name}") {
                        onMf { form.action = action }
                    }
                }
            }
        }
    }
    if (form.type == TaskType.Once) {
        PlanField(desktopTextFor("执行日期", lang), compact) {
            HubButton(form.date.toString(), onDateOpen, Modifier.testTag("plan-date"), HubButtonVariant.Secondary, height = buttonHeight)
        }
    }
    if (form.type == TaskType.Weekly) {
        PlanField(desktopTextFor("星期", lang), compact) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                (1..7).forEach { day ->
                    PlanChip(ScheduleFormatting.weekdayText(setOf(day), lang), day in form.weekdays, "plan-weekday-$day") {
                        onMf { form.toggleWeekday(day) }
                    }
                }
            }
        }
    }
    if (form.type == TaskType.Periodic) {
        PlanNumberField(desktopTextFor("通电时长", lang), compact, form.onSecondsText, "plan-on-seconds", buttonHeight) {
            onMf { form.onSecondsText = it }
        }
        PlanNumberField(desktopTextFor("断电时长", lang), compact, form.offSecondsText, "plan-off-seconds", buttonHeight) {
            onMf { form.offSecondsText = it }
        }
        PlanNumberField(desktopTextFor("循环次数", lang), compact, form.repeatCountText, "plan-repeat", buttonHeight) {
            onMf { form.repeatCountText = it }
        }
    } else {
        PlanField(desktopTextFor("执行时点", lang), compact) {
            HubButton(form.timeText(), onTimeOpen, Modifier.testTag("plan-time"), HubButtonVariant.Secondary, height = buttonHeight)
        }
    }
    PlanField(desktopTextFor("规则摘要", lang), compact) {
        Text(form.ruleSummary(lang), modifier = Modifier.testTag("plan-rule"), color = colors.text, style = scheduleTextStyle(1, FontWeight.Normal))
    }
    form.lastError?.let { error ->
        val conflict = error.kind == PlanErrorKind.Conflict
        Column(Modifier.testTag("plan-error"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(desktopTextFor(error.titleZh, lang), color = colors.errorText, style = scheduleTextStyle(1, FontWeight.SemiBold))
            Text(
                desktopTextFor(error.messageZh, lang).replace("%1", form.conflictLabel(lang)),
                color = colors.errorText,
                style = scheduleTextStyle(1, FontWeight.Normal),
            )
            if (conflict && form.conflictLocated) {
                Text(desktopTextFor("已在主表格中选中冲突计划。", lang), color = colors.textSecondary, style = scheduleTextStyle(0, FontWeight.Normal))
            } else if (conflict) {
                HubButton(
                    desktopTextFor("查看冲突计划", lang),
                    { onMf { form.locateConflict()?.let(onLocateConflict) } },
                    Modifier.testTag("plan-locate-conflict"),
                    HubButtonVariant.Secondary,
                    height = buttonHeight,
                )
            }
        }
    }
}

// Inline, so the field content runs in the caller's scope and follows each revision of the form.
@Composable
private inline fun PlanField(label: String, compact: Boolean, content: @Composable () -> Unit) {
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            FieldLabel(label)
            content()
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(96.dp)) { FieldLabel(label) }
            content()
        }
    }
}

@Composable
private fun PlanNumberField(label: String, compact: Boolean, value: String, tag: String, height: Dp, onChange: (String) -> Unit) {
    val colors = LocalHubColors.current
    PlanField(label, compact) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.width(120.dp).heightIn(min = height).testTag(tag),
            singleLine = true,
            textStyle = scheduleTextStyle(1, FontWeight.Normal).copy(color = colors.text),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                Surface(
                    shape = RoundedCornerShape(HubTokens.Radius.control.dp),
                    color = colors.surface,
                    border = BorderStroke(1.dp, colors.border),
                ) {
                    Box(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), contentAlignment = Alignment.CenterStart) { inner() }
                }
            },
        )
    }
}

@Composable
private fun PlanChip(
    text: String,
    selected: Boolean,
    tag: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    onClick: () -> Unit,
) {
    val colors = LocalHubColors.current
    Surface(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = HubTokens.Control.buttonHeight.dp)
            .scheduleFocusRing()
            .testTag(tag)
            .semantics { this.selected = selected },
        shape = RoundedCornerShape(HubTokens.Radius.control.dp),
        color = if (selected) colors.accentSoft else Color.Transparent,
        border = BorderStroke(1.dp, if (selected) colors.accent else colors.border),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalArrangement = Arrangement.Center) {
            Text(text, color = if (selected) colors.accent else colors.text, style = scheduleTextStyle(1, FontWeight.Medium))
            if (description != null) {
                Text(description, color = colors.textSecondary, style = scheduleTextStyle(0, FontWeight.Normal))
            }
        }
    }
}
