/*
 * Builds a one-line label for a device channel, using the ids when names are empty and marking
 * offline channels; display formats through the language-aware template, while compactDisplay
 * builds its string directly.
 */
package com.talvifen.hub.ui.screens.schedule

import com.talvifen.hub.ui.AppLanguage

data class ChannelOption(
    val deviceId: String,
    val channelId: String,
    val deviceName: String,
    val channelName: String,
    val online: Boolean,
) {
    fun display(lang: AppLanguage): String {
        val device = if (deviceName.isEmpty()) deviceId else deviceName
        val channel = if (channelName.isEmpty()) channelId else channelName
        return if (online) {
            SchedulePlanFormState.template("%1 · %2", lang, device, channel)
        } else {
            SchedulePlanFormState.template("%1 · %2（离线）", lang, device, channel)
        }
    }

    /** 紧凑版 */
    fun compactDisplay(): String {
        val device = if (deviceName.isEmpty()) deviceId else deviceName
        val channel = if (channelName.isEmpty()) channelId else channelName
        // 设备名截断 + 通道名完整
        val deviceShort = if (device.length > 10) device.take(4) + "…" + device.takeLast(4) else device
        return if (online) "$channel · $deviceShort" else "$channel · $deviceShort（离线）"
    }
}
