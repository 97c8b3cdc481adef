/*
 * Calls detach on the workspace state when its disposable effect is disposed.
 */
package com.talvifen.hub.ui.screens.device

import androidx.compose.runtime.DisposableEffectResult

class DeviceWorkspaceDetachResult(
    private val state: DeviceWorkspaceState,
) : DisposableEffectResult {
    override fun dispose() {
        state.detach()
    }
}
