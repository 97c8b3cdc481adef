package com.talvifen.hub.ui.screens.console

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device

/** Snapshot of everything the console renders. */
internal data class ConsoleData(
    val device: Device?,
    val channels: List<Channel>,
    val deviceList: List<Device>,
)
