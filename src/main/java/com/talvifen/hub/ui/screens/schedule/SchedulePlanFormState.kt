/*
 * Holds the editable fields of a schedule plan form, seeded from an existing task when editing or
 * from defaults otherwise. Each setter changes its field and then calls clearErrors, so stale
 * error, conflict and save-failure flags disappear after any edit. validate runs the field checks
 * in basicError, builds a candidate task and looks for another unfinished task on the same device
 * and channel. submitWith validates, rebuilds the task and passes it to a write callback, setting
 * saveFailed when that write returns false. The summary texts fill numbered placeholders into
 * localized strings through template.
 */
package com.talvifen.hub.ui.screens.schedule

import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.core.scheduler.Scheduler
import com.talvifen.hub.core.scheduler.TaskAction
import com.talvifen.hub.core.scheduler.TaskType
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.design.desktopTextFor
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/** 计划表单的可编辑状态：校验输入、检测同通道未结束的计划并构建 ScheduledTask。 */
class SchedulePlanFormState(
    val editing: ScheduledTask?,
    val options: List<ChannelOption>,
    today: LocalDate = LocalDate.now(),
) {
    val isEdit: Boolean = editing != null
    val hasChannels: Boolean = options.isNotEmpty()
    var type: TaskType = editing?.type ?: TaskType.Once
        private set
    /**
     * With no options and no task being edited, the ids start empty, so selectedOption finds
     * nothing unless an option has empty ids.
     */
    var deviceId: String = editing?.deviceId ?: options.firstOrNull()?.deviceId.orEmpty()
    var channelId: String = editing?.channelId ?: options.firstOrNull()?.channelId.orEmpty()
    var action: TaskAction = editing?.action ?: TaskAction.On
    var date: LocalDate = editing?.dateTime?.toLocalDate() ?: today
    var hour: Int = editing?.dateTime?.hour ?: 0
    var minute: Int = editing?.dateTime?.minute ?: 0
    var second: Int = editing?.dateTime?.second ?: 0
    var weekdays: Set<Int> = editing?.weekdays ?: emptySet<Int>()
        private set
    /**
     * Durations and the repeat count stay as raw text so invalid input survives until validation;
     * new forms start at "1", "1" and "0".
     */
    var onSecondsText: String = editing?.let { ScheduleFormatting.formatDecimal(it.onSeconds) } ?: "1"
    var offSecondsText: String = editing?.let { ScheduleFormatting.formatDecimal(it.offSeconds) } ?: "1"
    var repeatCountText: String = editing?.let { it.repeatCount.toString() } ?: "0"
    var lastError: PlanError? = null
        private set

    var saveFailed: Boolean = false
        private set

    var conflict: ScheduledTask? = null
        private set

    var conflictLocated: Boolean = false
        private set

    /**
     * A null result here makes buildTask return null.
     */
    fun selectedOption(): ChannelOption? = options.firstOrNull { it.deviceId == deviceId && it.channelId == channelId }

    fun setChannel(deviceId: String, channelId: String) {
        this.deviceId = deviceId
        this.channelId = channelId
        clearErrors()
    }

    fun switchType(next: TaskType) {
        type = next
        // Periodic plans always use On, and buildTask forces On again for them.
        if (next == TaskType.Periodic) action = TaskAction.On
        // Entering Weekly with no days preselects the date's ISO weekday (1 = Monday … 7 =
        // Sunday), so a Wednesday date gives {3}.
        if (next == TaskType.Weekly && weekdays.isEmpty()) weekdays = setOf(date.dayOfWeek.value)
        clearErrors()
    }

    fun toggleWeekday(day: Int) {
        // Removing the last day leaves an empty set, which basicError reports for Weekly plans.
        weekdays = if (day in weekdays) weekdays - day else weekdays + day
        clearErrors()
    }

    fun selectDate(value: LocalDate) {
        date = value
        clearErrors()
    }

    /**
     * The seconds field is left as it is, so an edited task keeps its original seconds.
     */
    fun setTime(hour: Int, minute: Int) {
        this.hour = hour
        this.minute = minute
        clearErrors()
    }

    /**
     * LocalTime.of throws if hour, minute or second is out of range.
     */
    fun dateTime(): LocalDateTime = LocalDateTime.of(date, LocalTime.of(hour, minute, second))

    fun weekdaySummary(lang: AppLanguage): String =
        if (weekdays.isEmpty()) desktopTextFor("（未选择星期）", lang) else ScheduleFormatting.weekdayText(weekdays, lang)

    fun ruleSummary(lang: AppLanguage): String {
        return when (type) {
            TaskType.Once -> template("在 %1 %2 执行一次%3", lang, date.toString(), timeText(), ScheduleFormatting.actionText(action, lang))
            TaskType.Daily -> template("每天 %1 执行%2", lang, timeText(), ScheduleFormatting.actionText(action, lang))
            TaskType.Weekly -> template("每周%1 %2 执行%3", lang, weekdaySummary(lang), timeText(), ScheduleFormatting.actionText(action, lang))
            TaskType.Periodic -> {
                // Text that parses to 0 reads as an endless loop; any other text, even invalid
                // text, is shown as-is in the repeat phrase.
                val times = if (repeatCountText.toIntOrNull() == 0) desktopTextFor("无限循环", lang) else template("重复 %1 次", lang, repeatCountText)
                template("通电 %1 秒 → 断电 %2 秒，%3", lang, onSecondsText, offSecondsText, times)
            }
        }
    }

    fun timeText(): String = "%02d:%02d:%02d".format(hour, minute, second)

    /**
     * Checks run in order and only the first failure is returned, e.g. a Periodic plan with bad on
     * and off durations reports only the on duration.
     */
    fun basicError(): PlanError? = when {
        !hasChannels -> PlanError(
            PlanErrorKind.NoDevice,
            "未连接设备","未连接设备，无法创建计划。请先在「设备管理」连接设备。")
        type == TaskType.Weekly && weekdays.isEmpty() -> PlanError(
            PlanErrorKind.WeeklyMissing,
            "还缺少星期选择", "按周重复至少需要选择一个星期。请勾选至少一天后再保存。")
        type == TaskType.Periodic && !validDuration(onSecondsText) -> PlanError(
            PlanErrorKind.DurationInvalid,"通电时长","0.01–86400")
        type == TaskType.Periodic && !validDuration(offSecondsText) -> PlanError(
            PlanErrorKind.DurationInvalid, "断电时长","0.01–86400"
        )
        type == TaskType.Periodic && !validRepeatCount(repeatCountText) -> PlanError(
            PlanErrorKind.RepeatInvalid, "循环次数", "0–9999"
        )
        else -> null
    }

    fun validate(tasks: List<ScheduledTask>): PlanError? {
        // Reset first so an earlier failed write is not still flagged.
        saveFailed = false
        basicError()?.let { error ->
            conflict = null
            lastError = error
            return error
        }
        // The "preview" id applies only to new plans; a null task here means the selected device
        // and channel match no option.
        val candidate = buildTask(editing?.id ?: "preview") ?: return PlanError(
            PlanErrorKind.NoDevice, "未连接设备",
            "未连接设备，无法创建计划。请先在「设备管理」连接设备。"
        ).also { lastError = it }
        // Any other task on the same device and channel whose state is not "done" counts, whatever
        // its type or time; the edited task is excluded by id and only the first match is kept.
        val foundConflict = tasks.firstOrNull { task ->
            task.id != candidate.id && task.deviceId == candidate.deviceId &&
                task.channelId == candidate.channelId && task.state != "done"
        }
        conflict = foundConflict
        if (foundConflict == null) {
            lastError = null
            return null
        }
        // The message keeps a %1 placeholder; conflictLabel supplies a label for the conflicting
        // channel.
        return PlanError(
            PlanErrorKind.Conflict, "时间冲突",
            "该通道已有未结束的计划：%1。"
        ).also { lastError = it }
    }

    /**
     * With no matching option the label falls back to "device · channel", using "—" for empty ids;
     * with no conflict it is empty.
     */
    fun conflictLabel(lang: AppLanguage): String = conflict?.let { task ->
        options.firstOrNull { it.deviceId == task.deviceId && it.channelId == task.channelId }?.display(lang)
            ?: "${task.deviceId.ifEmpty { "—" }} · ${task.channelId.ifEmpty { "—" }}"
    }.orEmpty()

    /**
     * Without a conflict this returns null and leaves conflictLocated untouched.
     */
    fun locateConflict(): String? {
        val id = conflict?.id ?: return null
        conflictLocated = true
        return id
    }

    /**
     * Fields that do not belong to the type are zeroed or emptied, text that does not parse
     * becomes 0, and an edited task keeps its id, enabled flag, state, nextRun and
     * autoPausedByOffline.
     */
    fun buildTask(id: String): ScheduledTask? {
        val option = selectedOption() ?: return null
        val periodic = type == TaskType.Periodic
        return ScheduledTask(
            id = editing?.id ?: id,
            type = type,
            deviceId = option.deviceId,
            channelId = option.channelId,
            action = if (periodic) TaskAction.On else action,
            dateTime = dateTime(),
            weekdays = if (type == TaskType.Weekly) weekdays else emptySet(),
            onSeconds = if (periodic) onSecondsText.toDoubleOrNull() ?: 0.0 else 0.0,
            offSeconds = if (periodic) offSecondsText.toDoubleOrNull() ?: 0.0 else 0.0,
            repeatCount = if (periodic) repeatCountText.toIntOrNull() ?: 0 else 0,
            enabled = editing?.enabled ?: true,
            state = editing?.state ?: "active",
            nextRun = editing?.nextRun,
            autoPausedByOffline = editing?.autoPausedByOffline ?: false,
        )
    }
    /**
     * The task list is read before writing; edit mode updates, otherwise the task is added.
     */
    fun submit(scheduler: Scheduler, id: String): Boolean = submitWith(scheduler.tasks(), id) { task ->
        if (isEdit) scheduler.updateTask(task) else scheduler.addTask(task)
    }
    /**
     * write is never called when validation fails or no option matches, and saveFailed is set only
     * from the write result.
     */
    internal fun submitWith(tasks: List<ScheduledTask>, id: String, write: (ScheduledTask) -> Boolean): Boolean {
        if (validate(tasks) != null) return false
        val task = buildTask(id) ?: return false
        val written = write(task)
        saveFailed = !written
        return written
    }

    fun clearErrors() {
        lastError = null; conflict = null; conflictLocated = false; saveFailed = false
    }
    private fun validDuration(value: String): Boolean {
        // One to five digits with an optional one or two decimals: "0.5" passes, ".5" and "1.234"
        // fail, and "99999" matches but is above 86400.
        if (!value.matches(Regex("""^\d{1,5}(\.\d{1,2})?${'$'}"""))) return false
        val parsed = value.toDoubleOrNull()
        return parsed != null && parsed in 0.01..86400.0
    }

    private fun validRepeatCount(value: String): Boolean {
        // Up to four digits, so "0" and "9999" pass while "10000" and "-1" fail.
        if (!value.matches(Regex("""^\d{1,4}${'$'}"""))) return false
        val parsed = value.toIntOrNull()
        return parsed != null && parsed in 0..9999
    }

    companion object {
        /**
         * Placeholders are replaced in the localized text in order, so %1 takes args[0]; a value
         * that itself contains a later placeholder such as "%2" would be replaced too.
         */
        fun template(zh: String, lang: AppLanguage, vararg args: String): String {
            var result = desktopTextFor(zh, lang)
            args.forEachIndexed { index, value -> result = result.replace("%${index + 1}", value) }
            return result
        }
    }
}
