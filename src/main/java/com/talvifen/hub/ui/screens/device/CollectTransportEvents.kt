/*
 * Sends the caller-supplied flow's events for the active device to onTransportEvent.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.transport.DeviceEvent
import kotlinx.coroutines.flow.SharedFlow

internal suspend fun DeviceWorkspaceState.collectTransportEvents(flow: SharedFlow<DeviceEvent>) {
    flow.collect(TransportEventCollector(this))
}
