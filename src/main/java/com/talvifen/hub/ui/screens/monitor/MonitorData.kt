/*
 * Bundles a nullable device, a channel list and a structure version that defaults to 0.
 */
package com.talvifen.hub.ui.screens.monitor

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device

data class MonitorData(
    val device: Device?,
    val channels: List<Channel>,
    val structureVersion: Int = 0,
)
