/*
 * Forwards write failures whose deviceId matches the active device to onWriteFailure; failures for
 * any other device are discarded here.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.transport.WriteFailure
import kotlinx.coroutines.flow.FlowCollector

internal class WriteFailureCollector(
    private val state: DeviceWorkspaceState,
) : FlowCollector<WriteFailure> {
    override suspend fun emit(value: WriteFailure) { if (value.deviceId == state.activeId) state.onWriteFailure(value) }
}
