/*
 * Counts device-list-change events into a shared Compose int state: watch suspends collecting
 * deviceListChanged and bumps the counter once per emission, so the caller must run it in a
 * coroutine.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.runtime.MutableIntState
import com.talvifen.hub.core.DeviceManager

/**
 * ScheduleWorkspaceScreen 设备列表变更 watcher 闭包类，对应 Kotlin `collect { nameRevision++ }`
 * lambda：收到设备列表变更时递增 nameRevision 以触发显示名重组。
 */
private class DeviceListChangedWatcher(
    private val devices: DeviceManager,
    private val nameRevisionDelegate: MutableIntState,
) {
    suspend fun watch() {
        devices.deviceListChanged.collect {
            // Each event adds one, so two events move 5 to 7.
            nameRevisionDelegate.intValue = nameRevisionDelegate.intValue + 1
        }
    }
}
