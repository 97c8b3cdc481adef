/*
 * Holds compile-time constant keys, each a dotted `"Prefix.suffix"` string, that the monitor UI
 * passes to `monitorText` to get its display text. `MonitorEmptyState` uses `emptyTitle`,
 * `emptyHint`, `rescan` and `rescanEmpty`. Because each key is a `const val`, it is inlined
 * wherever it is used.
 */
package com.talvifen.hub.ui.screens.monitor

/**
 * Keys for Monitor-module localized strings.
 */
object MonitorKeys {
    /**
     * Constants are ordered alphabetically by property name, not grouped by key prefix.
     */
    const val auto = "MonitorPanel.k2484f5fd"
    const val autoHint = "MonitorPanel.k1e7a5ab8"
    const val connected = "MonitorPage.k65fe35c4"
    const val current = "MonitorPage.kf1a6f056"
    const val currentRange = "MonitorPage.k0f0f2a23"
    const val disconnected = "MonitorPage.kf2f3e980"
    /**
     * These empty-state keys and the rescan keys use the `DevicePage` prefix, unlike the
     * `MonitorPage` and `MonitorPanel` keys around them.
     */
    const val emptyHint = "DevicePage.kfc09d3c4"
    const val emptyTitle = "DevicePage.k53d5789a"
    const val hideChannel = "MonitorPanel.ke70b5299"
    const val relative = "MonitorPanel.kcff42062"
    const val relativeHint = "MonitorPanel.kb33f8969"
    const val rescan = "DevicePage.k7b3a48e2"
    const val rescanEmpty = "DevicePage.kc83524bd"
    const val showChannel = "MonitorPanel.kfcfcbc69"
    const val statsChannel = "MonitorPage.kf3c5b9d1"
    const val statsCurrentAv = "MonitorPage.k458c8461"
    const val statsCurrentPp = "MonitorPage.k9d0ff2b4"
    const val statsVoltageAv = "MonitorPage.ka7a46210"
    const val statsVoltagePp = "MonitorPage.kb0282ecb"
    const val statusFormat = "MonitorPage.k216785d9"
    const val timeBase = "MonitorPage.ke41221ed"
    /**
     * This key is the only one under the `WaveformView` prefix, and its suffix does not follow the
     * `k`-plus-hex form used by the other keys.
     */
    const val timeZero = "WaveformView.t_0_s"
    const val title = "MonitorPage.kbca1425f"
    const val voltage = "MonitorPage.ka561a61e"
    const val voltageRange = "MonitorPage.k03db2d53"
    const val zero = "MonitorPanel.k1f070043"
    const val zeroHint = "MonitorPanel.kd758514a"
}
