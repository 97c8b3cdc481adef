/*
 * Shows a log message as a snackbar that never times out.
 */
package com.talvifen.hub.ui.screens.log

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showLogSnackbar(host: SnackbarHostState, message: String) {
    // This suspends until the snackbar is dismissed or the calling coroutine is cancelled.
    host.showSnackbar(message = message, duration = SnackbarDuration.Indefinite)
}
