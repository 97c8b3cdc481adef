/*
 * Holds voltage and current statistics for one channel id, each of which may be null.
 */
package com.talvifen.hub.ui.screens.monitor

data class MonitorChannelStats(
    val channelId: String,
    val voltagePp: Double?,
    val voltageAv: Double?,
    val currentPp: Double?,
    val currentAv: Double?,
)
