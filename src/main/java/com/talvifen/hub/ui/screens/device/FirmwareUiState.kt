/*
 * Firmware upgrade state for the UI, deriving whether it can be cancelled and a percentage.
 */
package com.talvifen.hub.ui.screens.device

import kotlin.ranges.coerceAtMost

internal data class FirmwareUiState(
    val phase: FirmwarePhase,
    val sent: Long = 0,
    val total: Long = 0,
    val message: String = "",
    val ok: Boolean = false,
) {
    val canCancel: Boolean get() = phase == FirmwarePhase.Running
    /**
     * Capping sent keeps this at most 100; 150 of 200 gives 75, and a zero total gives 0.
     */
    val percent: Int get() = if (total > 0) (sent.coerceAtMost(total) * 100 / total).toInt() else 0
}
