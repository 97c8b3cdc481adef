/*
 * Holds the string keys that the Console screen, its channel rows, line status rows and detail
 * panel use to look up their messages. Each value is a component name, a dot, and an opaque
 * suffix, so a key's prefix shows where it is used. The object keeps no state, and callers read
 * the constants directly. Because they are const val, their values are inlined into each caller at
 * compile time, so changing one means recompiling its users.
 */
package com.talvifen.hub.ui.screens.console

/** Message keys for the Console screen and its panel. */
object ConsoleKeys {
    // ConsolePage
    const val title = "ConsolePage.k80959ffa"
    const val subtitle = "ConsolePage.kf5b94c23"
    const val nameStatus = "ConsolePage.kac6ba848"
    const val scanning = "ConsolePage.k567cc5b0"
    const val scanNotFound = "ConsolePage.kafac3934"
    const val rescan = "ConsolePage.k7b3a48e2"
    const val busSummary = "ConsolePage.k836b655d"

    const val noDevices = "ConsolePage.k88fa0c1b"
    const val noDevicesHint = "ConsolePage.kd9b1f048"
    const val notConnected = "ConsolePage.kf2f3e980"

    const val online = "ConsolePage.k0373ff92"
    const val offline = "ConsolePage.k211357d2"
    const val poweredOnCount = "ConsolePage.k53558219"
    const val poweredOffCount = "ConsolePage.kd94374a2"
    const val totalPower = "ConsolePage.kf24a9287"
    const val totalCurrent = "ConsolePage.k549d5dc5"
    const val nothingPoweredOn = "ConsolePage.kdd30fdc3"
    const val nothingToPowerOn = "ConsolePage.k64eae15a"
    const val dash = "ConsolePage.k1b93795b"
    const val dashPower = "ConsolePage.k59bb5954"
    const val dashCurrent = "ConsolePage.ke1fec872"
    const val allOn = "ConsolePage.kce14b3eb"
    const val allOff = "ConsolePage.k9e65af80"
    const val allOnTooltip = "ConsolePage.k976b4fbb"
    const val allOffTooltip = "ConsolePage.k9cefe1e0"

    const val outputs = "ConsolePage.k7a8d5dbd"
    const val interlock = "ConsolePage.k4025bbf1"
    const val measurementRange = "ConsolePage.k1d6ab801"
    const val rangeCurrent = "ConsolePage.kf6cf33c0"
    const val rangeVoltage = "ConsolePage.k75758ce5"

    // ChannelRow
    const val rowOn = "ChannelRow.k7d7eabc3"
    const val rowOff = "ChannelRow.k3ed4150b"
    const val rowSelected = "ChannelRow.k1f7a35d8"

    // ChannelDetailPanel
    const val detailTitle = "ChannelDetailPanel.k095a8a5c"
    const val detailOnlinePowered = "ChannelDetailPanel.k1d708e40"
    const val detailOnlineOff = "ChannelDetailPanel.kd992bd25"
    const val channelName = "ChannelDetailPanel.k32f9c990"
    const val rename = "ChannelDetailPanel.k1cd80fd7"
    const val resume = "ChannelDetailPanel.k80e4a3f8"
    const val offlineNote = "ChannelDetailPanel.k0618dc5b"
    const val lineStatus = "ChannelDetailPanel.k6290856f"

    // LineStatusRow
    const val lineOn = "LineStatusRow.k7d7eabc3"
    const val lineOff = "LineStatusRow.k3ed4150b"

    // ChannelDetailPanel
    const val linePower = "ChannelDetailPanel.k016e6e10"
    const val lineData = "ChannelDetailPanel.k2b6e31cd"

    const val freeze = "ChannelDetailPanel.k7dc027e0"
    const val statsEmpty = "ChannelDetailPanel.k3d6b9a89"
    const val lineNeedsPower = "ChannelDetailPanel.ked204eaf"

    const val power = "ChannelDetailPanel.ka89cb400"
    const val voltage = "ChannelDetailPanel.ka561a61e"
    const val current = "ChannelDetailPanel.kf1a6f056"
    const val energy = "ChannelDetailPanel.kad885de7"
    const val energyTooltip = "ChannelDetailPanel.ke5f87c5a"
    const val signal = "ChannelDetailPanel.k3038e49f"
    const val clear = "ChannelDetailPanel.k578bbcfa"

    const val save = "ChannelDetailPanel.kfadf24db"

    // ConsolePage
    const val dialogHint = "ConsolePage.kd46e0077"
    const val dialogText = "ConsolePage.k227835a9"
    const val dialogCancel = "ConsolePage.k4d0b4688"
}
