/*
 * Firmware upgrade stages; only Running lets the user cancel, through FirmwareUiState.canCancel.
 */
package com.talvifen.hub.ui.screens.device

internal enum class FirmwarePhase { Running, AwaitingReconnect, Finished, Confirmed }
