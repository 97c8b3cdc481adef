/*
 * Wraps one DeviceWorkspaceMessage as the sole payload of a device workspace event.
 */
package com.talvifen.hub.ui.screens.device

data class DeviceWorkspaceEvent(
    val message: DeviceWorkspaceMessage,
)
