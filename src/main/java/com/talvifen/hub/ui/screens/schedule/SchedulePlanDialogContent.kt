/*
 * Renders the body of the plan dialog: a title, a form area laid out in one of three ways, and a
 * right-aligned cancel/submit row. The layout is chosen by flags: `wideShort` takes precedence,
 * and `compact` is consulted only when `wideShort` is false. Every form edit goes through
 * `schedulePlanDialogMutate` with `revision`, and each field composable receives
 * `revision.intValue` as `readKey`, so bumping the counter makes the fields read the form again.
 * The picker flags are only set to true here; whoever owns `showDatePicker` and `showTimePicker`
 * shows the pickers and resets the flags. On submit, a successful write reports the task id
 * through `onSaved`, while a failed one bumps `revision` and keeps the dialog open.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.core.scheduler.Scheduler
import com.talvifen.hub.core.scheduler.TaskType
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.hubInitialFocus
import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.desktopTextFor

/**
 * 计划弹窗正文：标题、表单区与底部取消/提交按钮。
 */
internal class SchedulePlanDialogContent(
    private val dialogPadding: Dp,
    private val dialogGap: Dp,
    private val form: SchedulePlanFormState,
    private val lang: AppLanguage,
    private val wideShort: Boolean,
    private val hub: HubColors,
    private val compact: Boolean,
    private val revision: MutableIntState,
    private val buttonHeight: Dp,
    private val onLocateConflict: (String) -> Unit,
    private val showDatePicker: MutableState<Boolean>,
    private val showTimePicker: MutableState<Boolean>,
    private val cancelFocus: FocusRequester,
    private val cancelFocusRequested: BooleanArray,
    private val onDismiss: () -> Unit,
    private val editing: ScheduledTask?,
    private val submitWrite: ((ScheduledTask) -> Boolean)?,
    private val scheduler: Scheduler,
    private val onSaved: (String) -> Unit,
    private val submitButtonHeight: Dp,
) {
    /**
     * The `operator` `invoke` lets a holder call an instance directly inside a composition, as
     * `content()`, while every input stays fixed in the constructor.
     */
    @Composable
    operator fun invoke() {
        // The scrolling areas use `weight(1f, fill = false)`. They may shrink to the height left
        // after the title and button row, so long forms scroll instead of pushing the buttons out
        // of the dialog.
        Column(
            modifier = Modifier.fillMaxWidth().padding(dialogPadding),
            verticalArrangement = Arrangement.spacedBy(dialogGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // 标题（宽矮内嵌模式时与计划类型胶囊同一行）
            if (wideShort) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // `maxLines = 1` keeps the title to one line, so the weighted `Box` next to it
                    // gets the rest of the row width for the type capsules.
                    Text(desktopTextFor(if (form.isEdit) "编辑计划" else "新建计划", lang), color = hub.text, maxLines = 1, style = scheduleTextStyle(3, FontWeight.SemiBold))
                    // The lambda is keyed on `form`, so a new form instance gets a fresh callback
                    // and the old one is not captured. The type switch runs through
                    // `schedulePlanDialogMutate` with `revision`, the same way other field edits
                    // do.
                    val onTypeSwitch = remember(form) { { type: TaskType -> schedulePlanDialogMutate(revision) { form.switchType(type) } } }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        WideTypeRow(form, lang, onTypeSwitch)
                    }
                }
            } else {
                Text(desktopTextFor(if (form.isEdit) "编辑计划" else "新建计划", lang), color = hub.text, style = scheduleTextStyle(3, FontWeight.SemiBold))
            }
            if (wideShort) {
                // 宽矮：类型胶囊已内联到标题行，下方为滚动表单区
                Column(
                    modifier = Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 回调与弹窗开关用 remember 固定为稳定 lambda
                    val onMf = remember { { block: () -> Unit -> schedulePlanDialogMutate(revision, block) } }
                    // These lambdas are remembered with no keys. They keep the `showDatePicker`,
                    // `showTimePicker` and `revision` objects captured at first composition, so
                    // swapping those state objects later has no effect on them.
                    val onDateOpen = remember { { showDatePicker.value = true } }
                    val onTimeOpen = remember { { showTimePicker.value = true } }

                    // Reading `revision.intValue` here subscribes this scope to the counter. Each
                    // increment, from an edit or a failed submit, recomposes the fields.
                    WideShortPlanFields(form, lang, readKey = revision.intValue, buttonHeight = buttonHeight, onMf = onMf,
                        onDateOpen = onDateOpen, onTimeOpen = onTimeOpen, onLocateConflict = onLocateConflict)
                }
            } else {
                // This branch runs only when `wideShort` is false. `compact` stacks the type grid
                // above the fields in a single scroll column. The two-column layout handles the
                // remaining case.
                if (compact) {
                    // 紧凑：单列滚动区，依次为计划类型与表单字段
                    Column(
                        modifier = Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        FieldLabel(desktopTextFor("计划类型", lang))
                        val onTypeSwitch = remember(form) { { type: TaskType -> schedulePlanDialogMutate(revision) { form.switchType(type) } } }
                        CompactTypeGrid(form, lang, onTypeSwitch)
                        // 回调与弹窗开关同上
                        val onMf = remember { { block: () -> Unit -> schedulePlanDialogMutate(revision, block) } }
                        val onDateOpen = remember { { showDatePicker.value = true } }
                        val onTimeOpen = remember { { showTimePicker.value = true } }
                        PlanFields(form, lang, compact = true, readKey = revision.intValue, buttonHeight = buttonHeight, onMf = onMf,
                            onDateOpen = onDateOpen, onTimeOpen = onTimeOpen, onLocateConflict = onLocateConflict)
                    }
                } else {
                    // 常规：2 列——左类型、右滚动表单区
                    Row(
                        modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // In the two-column layout, only the right column scrolls. The type column
                        // on the left stays in place while the form scrolls.
                        val onTypeSwitch = remember(form) { { type: TaskType -> schedulePlanDialogMutate(revision) { form.switchType(type) } } }
                        TypeColumn(form, lang, onTypeSwitch)
                        Column(
                            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // 回调与弹窗开关同上
                            val onMf = remember { { block: () -> Unit -> schedulePlanDialogMutate(revision, block) } }
                            val onDateOpen = remember { { showDatePicker.value = true } }
                            val onTimeOpen = remember { { showTimePicker.value = true } }
                            PlanFields(form, lang, compact = false, readKey = revision.intValue, buttonHeight = buttonHeight, onMf = onMf,
                                onDateOpen = onDateOpen, onTimeOpen = onTimeOpen, onLocateConflict = onLocateConflict)
                        }
                    }
                }
            }

            // 底部按钮：取消 / 提交靠右排列；无通道时提交禁用。
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel is the initial focus target. `hubInitialFocus` receives both the
                // `FocusRequester` and the shared `cancelFocusRequested` array. The test tag
                // `dialog-cancel` identifies it in UI tests.
                HubButton(
                    desktopTextFor("取消", lang),
                    onDismiss,
                    modifier =
                        Modifier.hubInitialFocus(cancelFocus, cancelFocusRequested).scheduleFocusRing()
                            .testTag("dialog-cancel"),
                    variant = HubButtonVariant.Secondary,
                    height = buttonHeight,
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 0.dp),
                )
                // The click lambda is rebuilt when `editing`, `submitWrite`, `form`, `scheduler`
                // or `onSaved` changes. `revision` is not a key and stays captured from first
                // composition. The button is disabled while `form.hasChannels` is false.
                HubButton(
                    desktopTextFor(if (form.isEdit) "保存计划" else "加入计划", lang),
                    onClick = remember(editing, submitWrite, form, scheduler, onSaved) {
                        {
                            // 编辑时沿用原 id，否则按时间戳生成新 id
                            val submitId = editing?.id ?: "task-" + System.currentTimeMillis()
                            // When `submitWrite` is supplied, the form is handed the current
                            // `scheduler.tasks()` list plus the write callback. Otherwise
                            // `form.submit` works against `scheduler` directly. Either way, a true
                            // result means saved and false means stay open.
                            if (submitWrite != null) {
                                if (form.submitWith(scheduler.tasks(), submitId, submitWrite)) {
                                    // The id reported is `form.editing?.id` when the form holds
                                    // one, and the computed `submitId` only otherwise. For
                                    // example, a new plan with both editing references null,
                                    // submitted at millisecond 1000, reports `"task-1000"`.
                                    onSaved(form.editing?.id ?: submitId)
                                } else {
                                    // On failure, incrementing `revision` changes `readKey` for
                                    // the field composables, so they recompose and show the form's
                                    // current state. `onDismiss` is not called.
                                    revision.value = revision.value + 1
                                }
                            } else if (form.submit(scheduler, submitId)) {
                                // This is the same success path as with `submitWrite`: the form's
                                // own editing id takes precedence over the id generated for this
                                // click.
                                onSaved(form.editing?.id ?: submitId)
                            } else {
                                // 校验失败：不关窗，递增 revision 触发重组
                                revision.value = revision.value + 1
                            }
                        }
                    },
                    modifier = Modifier.scheduleFocusRing().testTag("dialog-submit"),
                    enabled = form.hasChannels,
                    height = submitButtonHeight,
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 0.dp),
                )
            }
        }
    }
}
