/*
 * Binds the device manager, active device id and workspace state so a raw name string can be
 * committed through commitName, which returns a FieldCommitOutcome.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.core.DeviceManager

internal class CommitNameFunction(
    private val devices: DeviceManager,
    private val activeId: String,
    private val state: com.talvifen.hub.ui.screens.device.DeviceWorkspaceState,
) : (String) -> FieldCommitOutcome {
    override operator fun invoke(newRaw: String) =
        com.talvifen.hub.ui.screens.device.commitName(devices, activeId, state, newRaw)
}
