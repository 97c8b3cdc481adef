/*
 * Outcome of committing one edited device field: an updated device to apply, a rejection reason,
 * or no change at all.
 */
package com.talvifen.hub.ui

import com.talvifen.hub.core.Device

internal sealed class DeviceFieldCommit {
    data class Applied(
        val device: Device,
    ) : DeviceFieldCommit()

    data class Rejected(
        val error: DeviceFieldError,
    ) : DeviceFieldCommit()

    data object Unchanged : DeviceFieldCommit()
}
