/*
 * Turns workspace events into snackbar messages: each emitted event's message is localized with
 * the captured language and strings, then shown on the snackbar host.
 */
package com.talvifen.hub.ui.screens.device

import kotlinx.coroutines.launch

internal class DeviceWorkspaceEventCollector<T>(
    private val lang: com.talvifen.hub.ui.AppLanguage,
    private val strings: com.talvifen.hub.ui.AppStrings,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snackbarHost: androidx.compose.material3.SnackbarHostState,
) : kotlinx.coroutines.flow.FlowCollector<com.talvifen.hub.ui.screens.device.DeviceWorkspaceEvent> {
    override suspend fun emit(event: com.talvifen.hub.ui.screens.device.DeviceWorkspaceEvent) {
        val message = com.talvifen.hub.ui.screens.device.localizeMessage(event.message, lang, strings)
        // An event whose localized message is empty shows nothing.
        if (message.isNotEmpty()) {
            // Launched in the scope rather than awaited, so emit returns without waiting for the
            // snackbar to be dismissed.
            scope.launch { snackbarHost.showSnackbar(message) }
        }
    }
}
