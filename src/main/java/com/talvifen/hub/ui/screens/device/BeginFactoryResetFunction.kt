/*
 * Adapts the workspace state's factory-reset start to a plain no-argument callback.
 */
package com.talvifen.hub.ui.screens.device

internal class BeginFactoryResetFunction(
    private val state: com.talvifen.hub.ui.screens.device.DeviceWorkspaceState,
) : () -> Unit {
    override operator fun invoke() { state.beginFactoryReset() }
}
