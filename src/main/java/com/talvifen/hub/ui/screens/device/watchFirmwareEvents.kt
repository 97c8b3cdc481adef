/*
 * Forwards firmware upgrade events to the workspace handler, dropping events that belong to other
 * devices.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.transport.FirmwareUpgradeEvent
import kotlinx.coroutines.flow.SharedFlow

internal suspend fun DeviceWorkspaceState.watchFirmwareEvents(flow: SharedFlow<FirmwareUpgradeEvent>) {
    flow.collect { event -> if (event.deviceId == activeId) onFirmwareEvent(event) }
}
