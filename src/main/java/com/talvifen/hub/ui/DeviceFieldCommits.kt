/*
 * Checks trimmed drafts for a device's name and address, then applies a copied Device, rejects the
 * edit, or reports no change.
 */
@file:JvmName("DeviceFieldCommitKt")

package com.talvifen.hub.ui

import com.talvifen.hub.core.Device
import com.talvifen.hub.core.isValidDeviceAddress

/**
 * Field-level commits. Unchanged values are reported as such instead of
 * an Applied carrying an equal value.
 */
internal fun commitDeviceName(
    device: Device,
    draft: String,
): DeviceFieldCommit {
    val next = draft.trim()
    // The no-change check comes first, so re-entering the current value never errors, even
    // offline.
    if (next == device.name) return DeviceFieldCommit.Unchanged
    if (!device.online) return DeviceFieldCommit.Rejected(DeviceFieldError.Offline)
    return DeviceFieldCommit.Applied(device.copy(name = next))
}

internal fun commitDeviceAddress(
    device: Device,
    draft: String,
): DeviceFieldCommit {
    val next = draft.trim()
    if (next == device.address) return DeviceFieldCommit.Unchanged
    // Validity is checked before online status, so an offline device with a bad address reports
    // InvalidAddress.
    if (!isValidDeviceAddress(next)) {
        return DeviceFieldCommit.Rejected(DeviceFieldError.InvalidAddress)
    }
    if (!device.online) return DeviceFieldCommit.Rejected(DeviceFieldError.Offline)
    return DeviceFieldCommit.Applied(device.copy(address = next))
}
