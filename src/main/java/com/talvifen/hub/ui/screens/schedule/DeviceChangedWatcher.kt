/*
 * Counts device-change events into a shared Compose int state: watch suspends collecting
 * deviceChanged and bumps the counter once per emission, so the caller must run it in a coroutine.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.runtime.MutableIntState
import com.talvifen.hub.core.DeviceManager

/**
 * ScheduleWorkspaceScreen 单个设备变更 watcher 闭包类，对应 Kotlin `collect { nameRevision++ }`
 * lambda：收到单个设备变更时递增 nameRevision 以触发显示名重组。
 */
private class DeviceChangedWatcher(
    private val devices: DeviceManager,
    private val nameRevisionDelegate: MutableIntState,
) {
    suspend fun watch() {
        devices.deviceChanged.collect {
            // Each event adds one, so three events move 0 to 3.
            nameRevisionDelegate.intValue = nameRevisionDelegate.intValue + 1
        }
    }
}
