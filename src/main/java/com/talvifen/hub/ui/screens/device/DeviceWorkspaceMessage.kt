/*
 * Defines the closed set of message kinds a device workspace event can carry, so a when over them
 * needs no else branch.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.transport.WriteFailureReason

sealed interface DeviceWorkspaceMessage {
    data class Text(val zh: String) : DeviceWorkspaceMessage
    /**
     * Keeps the numeric code and its error flags as two separate integers.
     */
    data class TransportEvent(val code: Int, val errorFlags: Int) : DeviceWorkspaceMessage
    data class ManagerEvent(val raw: String) : DeviceWorkspaceMessage
    data class WriteFailureMessage(val reason: WriteFailureReason) : DeviceWorkspaceMessage
}
