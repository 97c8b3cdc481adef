/*
 * Holds one switch task's configuration and builds its one-line Chinese summary, which branches on
 * task type: one-off tasks show the full date-time, daily and weekly ones only the time, and
 * periodic ones their on/off durations and repeat count.
 */
package com.talvifen.hub.core.scheduler

import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 定时任务配置。 */
data class ScheduledTask(
    val id: String = "",
    val type: TaskType = TaskType.Once,
    val deviceId: String = "",
    val channelId: String = "",
    val action: TaskAction = TaskAction.On,
    val dateTime: LocalDateTime = LocalDateTime.MIN,
    val weekdays: Set<Int> = emptySet(),
    val onSeconds: Double = 0.0,
    val offSeconds: Double = 0.0,
    val repeatCount: Int = 0,
    val enabled: Boolean = true,
    val state: String = "active",
    val nextRun: Instant? = null,
    val autoPausedByOffline: Boolean = false,
) {
    companion object {
        private val DT_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val T_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

        private fun formatSeconds(v: Double): String {
            // %.3g keeps three significant digits, e.g. 1.5 gives "1.50", 100.0 gives "100" and
            // 12345.0 gives "1.23e+04".
            val s = String.format(Locale.ROOT, "%.3g", v)
            // 有小数点且非科学计数法时去掉尾部零
            return if (s.contains('.') && !s.contains('e') && !s.contains('E')) {
                // Trims "1.50" to "1.5" and "0.00" to "0"; strings without a point, such as "100",
                // keep their zeros.
                s.trimEnd('0').trimEnd('.')
            } else s
        }
    }

    fun summary(): String {
        val actionText = if (action == TaskAction.On) "开启" else "关闭"
        return when (type) {
            TaskType.Once -> "$channelId $actionText 单次 @" + DT_FMT.format(dateTime)
            TaskType.Daily -> "$channelId $actionText 每天 @" + T_FMT.format(dateTime)
            TaskType.Weekly -> {
                val wd = listOf("一", "二", "三", "四", "五", "六", "日")
                // Walking 1..7 lists days Monday-first whatever the set order and skips values
                // outside that range: {7, 1} gives "周一、周日".
                val ds = (1..7).filter { it in weekdays }.joinToString("、") { "周${wd[it - 1]}" }
                "$channelId $actionText 每周($ds) @" + T_FMT.format(dateTime)
            }
            TaskType.Periodic -> {
                // A repeat count of 0 is shown as ∞.
                val r = if (repeatCount == 0) "∞" else repeatCount.toString()
                "$channelId 周期：开${formatSeconds(onSeconds)}s / 关${formatSeconds(offSeconds)}s ×$r"
            }
        }
    }
}
