/*
 * Binds a coroutine scope and snackbar host so a caller with only a message string can pass it to
 * notify.
 */
package com.talvifen.hub.ui.screens.device

internal class NotifyFunction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snackbarHost: androidx.compose.material3.SnackbarHostState,
) : (String) -> Unit {
    override operator fun invoke(message: String) =
        com.talvifen.hub.ui.screens.device.notify(scope, snackbarHost, message)
}
