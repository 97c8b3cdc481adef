/*
 * Looks up timeline text by key in DesktopStrings for a given language or the current one, and
 * formats seconds and clock values with Locale.US. The composable variants read LocalAppLanguage
 * and delegate to the plain functions, so code outside composition, such as isBuiltInPlanName,
 * uses the same lookup.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.runtime.Composable
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.design.DesktopStrings
import java.util.Locale

/** 按语言取文案；英文缺失时回落中文，都缺失时返回空串。 */
internal fun timelineTextFor(key: String, lang: AppLanguage): String =
    if (lang == AppLanguage.ZH) DesktopStrings.zh[key] ?: ""
    else DesktopStrings.en[key] ?: DesktopStrings.zh[key] ?: ""

/** 按当前界面语言取时间轴文案。 */
@Composable
internal fun timelineText(key: String): String = timelineTextFor(key, LocalAppLanguage.current)

/** 接收者形式：`"key".timelineText()`。 */
@Composable
@JvmName("timelineTextOf")
internal fun String.timelineText(): String = timelineText(this)


/**
 * Placeholders %1, %2 and so on are replaced in argument order; "%1 / %2" with "3" and "5" gives
 * "3 / 5".
 */
internal fun formatTimeline(key: String, lang: AppLanguage, vararg args: String): String {
    var result = timelineTextFor(key, lang)
    args.forEachIndexed { index, value -> result = result.replace("%${index + 1}", value) }
    return result
}

@Composable
internal fun formatTimeline(key: String, vararg args: String): String =
    formatTimeline(key, LocalAppLanguage.current, *args)


/** 秒数保留两位小数。 */
internal fun fmtSeconds2(value: Double): String = String.format(Locale.US, "%.2f", value)

/**
 * Locale.US keeps the decimal separator a dot whatever the device locale.
 */
internal fun fmtSeconds1(value: Double): String = String.format(Locale.US, "%.1f", value)

/** 时钟格式：分钟:秒（一位小数），负值按 0 处理。 */
internal fun fmtClockShort(value: Double): String {
    val clipped = value.coerceAtLeast(0.0)
    // Example: 125.37 gives 2 minutes and a 5.37 s remainder, shown as "2:05.4", because %04.1f
    // pads the seconds to four characters.
    val minutes = (clipped / 60).toInt()
    return String.format(Locale.US, "%d:%04.1f", minutes, clipped - minutes * 60)
}
