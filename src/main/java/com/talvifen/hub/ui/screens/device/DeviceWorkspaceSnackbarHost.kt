/*
 * Composable content that displays the given snackbar host state through the app's HubToastHost.
 */
package com.talvifen.hub.ui.screens.device

import androidx.compose.runtime.Composable

internal class DeviceWorkspaceSnackbarHost(
    private val snackbarHost: androidx.compose.material3.SnackbarHostState,
) : @Composable () -> kotlin.Unit {
    @Composable
    override fun invoke() {
        com.talvifen.hub.ui.components.HubToastHost(snackbarHost)
    }
}
