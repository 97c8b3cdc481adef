/*
 * Sends the caller-supplied write failures for the active device to onWriteFailure.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.transport.WriteFailure
import kotlinx.coroutines.flow.SharedFlow

internal suspend fun DeviceWorkspaceState.collectWriteFailures(flow: SharedFlow<WriteFailure>) {
    flow.collect(WriteFailureCollector(this))
}
