/*
 * Turns scheduled tasks, their periodic phase info and execution records into short display
 * strings and status values for the schedule screen. Each function picks a text key from the
 * task's type, action, state or timing. It passes that key and the language to scheduleTextFor, or
 * to scheduleFormatFor through template when values must be filled in. Dates and times use fixed
 * patterns, and instants are placed in a given zone that defaults to the system zone. The object
 * keeps no mutable state, and the shared DateTimeFormatter instances are immutable.
 */
package com.talvifen.hub.ui.screens.schedule

import com.talvifen.hub.core.scheduler.ExecutionRecord
import com.talvifen.hub.core.scheduler.PhaseInfo
import com.talvifen.hub.core.scheduler.ScheduledTask
import com.talvifen.hub.core.scheduler.TaskAction
import com.talvifen.hub.core.scheduler.TaskType
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.design.desktopTextFor
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object ScheduleFormatting {
    /**
     * Locale.ROOT keeps digits and separators independent of the device locale.
     * DateTimeFormatter.format throws if the value lacks a field the pattern needs, such as a date
     * for DATE or seconds for TIME.
     */
    private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
    private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT)
    private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)
    private val TIME_MIN: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    private val MONTH_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.ROOT)
    private val RECORD_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

    fun typeText(type: TaskType, lang: AppLanguage): String {
        val key = when (type) {
            TaskType.Once -> "SchedulePage.k6fe4ab99"
            TaskType.Daily -> "SchedulePage.k5bbcddbc"
            TaskType.Weekly -> "SchedulePage.k6ccceba5"
            TaskType.Periodic -> "SchedulePage.ka76d0b30"
        }
        return scheduleTextFor(key, lang)
    }

    fun actionText(action: TaskAction, lang: AppLanguage): String = scheduleTextFor(
        if (action == TaskAction.On) "SchedulePage.kc7b703f6" else "SchedulePage.k523c0c21",
        lang
    )

    /**
     * Null or empty names fall back to the raw ids. For example, a null device name with channel
     * "Lamp" gives "<deviceId> · Lamp".
     */
    fun planText(task: ScheduledTask, deviceName: String?, channelName: String?): String {
        val device = deviceName.orEmpty().ifEmpty { task.deviceId }
        val channel = channelName.orEmpty().ifEmpty { task.channelId }
        return "$device · $channel"
    }

    fun compactPlanText(task: ScheduledTask, deviceName: String?, channelName: String?): String {
        val device = deviceName.orEmpty().ifEmpty { task.deviceId }
        val channel = channelName.orEmpty().ifEmpty { task.channelId }
        // Device texts over 10 characters keep the first four and last four around an ellipsis, so
        // "LivingRoomHub" (13) becomes "Livi…mHub" while a 10-character text stays whole. Here the
        // channel comes first, unlike in planText.
        val shortDevice = if (device.length > 10) device.take(4) + "…" + device.takeLast(4) else device
        return "$channel · $shortDevice"
    }

    fun ruleText(
        task: ScheduledTask,
        lang: AppLanguage,
        deviceName: String? = null,
        channelName: String? = null,
    ): String {
        // Once uses the action and the full date-time with no template. Daily and Weekly fill a
        // template with the action and an HH:mm time, and Weekly also adds the weekday list.
        // Periodic ignores the action and fills in the on and off seconds plus a repeat text.
        val action = actionText(task.action, lang)
        return when (task.type) {
            TaskType.Once -> "$action · ${DATE_TIME.format(task.dateTime)}"
            TaskType.Daily -> template("SchedulePage.kf331bae7", lang, action, TIME_MIN.format(task.dateTime))
            TaskType.Weekly -> template(
                "SchedulePage.k08d13a08",
                lang,
                action,
                weekdayText(task.weekdays, lang),
                TIME_MIN.format(task.dateTime),
            )

            TaskType.Periodic -> template(
                "SchedulePage.k234530fb",
                lang,
                formatDecimal(task.onSeconds),
                formatDecimal(task.offSeconds),
                if (task.repeatCount == 0) {
                    scheduleTextFor("SchedulePage.kfbf8fa21", lang)
                } else {
                    template("SchedulePage.k62400e5b", lang, task.repeatCount.toString())
                },
            )
        }
    }

    fun nextActionText(
        task: ScheduledTask,
        phase: PhaseInfo?,
        now: Instant,
        lang: AppLanguage,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // Finished or disabled tasks show a dash before any timing is checked.
        if (task.state == "done" || !task.enabled) {
            return "—"
        }
        if (task.type == TaskType.Periodic) {
            if (phase == null) {
                return "—"
            }
            if (!phase.valid) {
                return "—"
            }
            // A valid phase with no deadline gets its own text. The same condition gives a Neutral
            // status in statusOf.
            val next = phase.deadline ?: return scheduleTextFor("SchedulePage.k7e0798ca", lang)
            // The next switch is the opposite of the current phase, so while phaseOn is true the
            // next event is a switch off.
            val nextOn = !phase.phaseOn
            // Once now has reached or passed the deadline, a "due" text replaces what would be a
            // zero or negative countdown.
            if (!now.isBefore(next)) {
                return scheduleTextFor(if (nextOn) "SchedulePage.k0b69b7c5" else "SchedulePage.k98fa5a50", lang)
            }
            val templateKey = if (nextOn) "SchedulePage.k7561bb4b" else "SchedulePage.kda15ffb2"
            // Duration.seconds drops the fraction, so 90.7 s becomes 90, which durationText shows
            // as 1 minute 30 seconds.
            return template(templateKey, lang, durationText(Duration.between(now, next).seconds, lang))
        }
        val nextRun = task.nextRun ?: return "—"
        val action = actionText(task.action, lang)
        // The due text is chosen by the task's action, using the same two keys as the periodic
        // case.
        if (!now.isBefore(nextRun)) {
            return scheduleTextFor(if (task.action == TaskAction.On) "SchedulePage.k0b69b7c5" else "SchedulePage.k98fa5a50", lang)
        }
        val seconds = Duration.between(now, nextRun).seconds
        // Under a minute, the countdown shows whole seconds with the action, for example 45.
        if (seconds < 60) {
            return template("SchedulePage.k29ca13a5", lang, seconds.toString(), action)
        }
        // Days are compared in the given zone, so "today" and "tomorrow" follow local midnight,
        // not 24-hour spans. A run at 00:30 seen from 23:50 takes the tomorrow template even
        // though it is 40 minutes away. Runs later than tomorrow show MM-dd HH:mm followed by the
        // action, with no template.
        val nextDate = nextRun.atZone(zone).toLocalDateTime()
        val today = now.atZone(zone).toLocalDate()
        val nextDay = nextDate.toLocalDate()
        return when {
            nextDay == today -> template("SchedulePage.k94160d48", lang, TIME_MIN.format(nextDate), action)
            nextDay == today.plusDays(1) -> template("SchedulePage.k7dc77653", lang, TIME_MIN.format(nextDate), action)
            else -> "${MONTH_DAY.format(nextDate)} $action"
        }
    }

    fun statusOf(task: ScheduledTask, phase: PhaseInfo?, lang: AppLanguage): ScheduleStatus {
        // The first matching branch wins. Done outranks disabled, and offline auto-pause is
        // checked before plain disabled, so it gets Error rather than Warning. Everything else,
        // including a periodic task with a null or invalid phase, reports Success.
        return when {
            task.state == "done" -> ScheduleStatus(
                text = scheduleTextFor("SchedulePage.ke99b48a2", lang),
                tone = ScheduleStatusTone.Disabled,
            )

            !task.enabled && task.autoPausedByOffline -> ScheduleStatus(
                text = scheduleTextFor("SchedulePage.kc48dd1b6", lang),
                tone = ScheduleStatusTone.Error,
            )

            !task.enabled -> ScheduleStatus(
                text = scheduleTextFor("SchedulePage.kfcbae46b", lang),
                tone = ScheduleStatusTone.Warning,
            )

            task.type == TaskType.Periodic && phase != null && phase.valid && phase.deadline == null -> ScheduleStatus(
                text = scheduleTextFor("SchedulePage.k7e0798ca", lang),
                tone = ScheduleStatusTone.Neutral,
            )

            else -> ScheduleStatus(
                text = scheduleTextFor("SchedulePage.k59424970", lang),
                tone = ScheduleStatusTone.Success,
            )
        }
    }

    /**
     * States are matched as exact strings. plan is the list size, so a task whose state is none of
     * these three counts only in plan.
     */
    internal fun summary(tasks: List<ScheduledTask>): ScheduleSummary {
        return ScheduleSummary(
            plan = tasks.size,
            running = tasks.count { it.state == "active" },
            paused = tasks.count { it.state == "paused" },
            done = tasks.count { it.state == "done" },
        )
    }

    fun dateText(task: ScheduledTask): String = DATE.format(task.dateTime)

    fun timeText(task: ScheduledTask): String = TIME.format(task.dateTime)

    fun formatRecordTime(instant: Instant, zone: ZoneId = ZoneId.systemDefault()): String {
        return RECORD_TIME.format(instant.atZone(zone).toLocalDateTime())
    }

    fun recordChannelText(record: ExecutionRecord, deviceName: String?, channelName: String?, lang: AppLanguage): String {
        // An empty channelId means the record is tied to no channel. This function then shows a
        // dash, and recordActionText shows the record's detail instead.
        if (record.channelId.isEmpty()) {
            return "—"
        }
        val device = deviceName.orEmpty().ifEmpty { record.deviceId }
        val channel = channelName.orEmpty().ifEmpty { record.channelId }
        return "$device · $channel"
    }

    fun recordActionText(record: ExecutionRecord, lang: AppLanguage): String {
        return if (record.channelId.isEmpty()) {
            recordDetailText(record, lang)
        } else {
            scheduleTextFor(if (record.on) "SchedulePage.kc7b703f6" else "SchedulePage.k523c0c21", lang)
        }
    }

    fun recordResultText(record: ExecutionRecord, lang: AppLanguage): String {
        return scheduleTextFor(if (record.success) "SchedulePage.k88b512b0" else "SchedulePage.k68d7f63b", lang)
    }

    fun recordDetailText(record: ExecutionRecord, lang: AppLanguage): String {
        // A blank detail gives an empty string. Otherwise the detail itself is passed as the key
        // to desktopTextFor.
        return if (record.detail.isNotBlank()) {
            desktopTextFor(record.detail, lang)
        } else {
            ""
        }
    }

    fun weekdayText(weekdays: Set<Int>, lang: AppLanguage): String {
        // Walking 1..7 and keeping set members orders the output by day number whatever the set's
        // order. Values outside 1–7 are dropped, and an empty set gives an empty string. Day n
        // uses WEEKDAY_KEYS[n - 1].
        return (1..7)
            .filter { weekdays.contains(it) }
            .joinToString(scheduleTextFor("SchedulePage.k611e057f", lang)) { day ->
                scheduleTextFor(WEEKDAY_KEYS[day - 1], lang)
            }
    }

    /**
     * The order must follow day numbers 1 to 7 as used by weekdayText.
     */
    private val WEEKDAY_KEYS = arrayOf(
        "SchedulePage.kd274eee8",
        "SchedulePage.k1d5639f7",
        "SchedulePage.k49ddb069",
        "SchedulePage.k4f88740b",
        "SchedulePage.k8f07f53d",
        "SchedulePage.k3d72c724",
        "SchedulePage.k15917f3b",
    )

    fun formatDecimal(value: Double): String {
        // BigDecimal.valueOf goes through Double.toString, so 1.50 gives "1.5". For 10.0,
        // stripTrailingZeros gives 1E+1, which toPlainString turns back into "10".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
    }

    private fun template(key: String, lang: AppLanguage, vararg args: String): String =
        scheduleFormatFor(key, lang, *args)

    fun durationText(seconds: Long, lang: AppLanguage): String {
        // Negative inputs are clamped to 0. Below an hour, minutes and seconds are shown, so 125
        // gives 2 and 5. From an hour up, the seconds are dropped, so 3725 gives 1 hour and 2
        // minutes.
        val safeSeconds = if (seconds < 0) 0L else seconds
        return when {
            safeSeconds < 60 -> template("SchedulePage.k47f945d5", lang, safeSeconds.toString())
            safeSeconds < 3600 -> template("SchedulePage.k7f975c18", lang, (safeSeconds / 60).toString(), (safeSeconds % 60).toString())
            else -> template(
                "SchedulePage.k930a6579",
                lang,
                (safeSeconds / 3600).toString(),
                ((safeSeconds % 3600) / 60).toString(),
            )
        }
    }
}
