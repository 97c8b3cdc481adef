/*
 * Filters transport events by deviceId, forwarding only those for the currently active device to
 * onTransportEvent; others are silently dropped.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.transport.DeviceEvent
import kotlinx.coroutines.flow.FlowCollector

internal class TransportEventCollector(
    private val state: DeviceWorkspaceState,
) : FlowCollector<DeviceEvent> {
    override suspend fun emit(value: DeviceEvent) { if (value.deviceId == state.activeId) state.onTransportEvent(value) }
}
