/*
 * Composable function object that, when invoked during composition, renders HubToastHost bound to
 * the snackbar host state it was built with.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import com.talvifen.hub.ui.components.HubToastHost

/**
 * ScheduleWorkspaceScreen snackbar host content 闭包类，对应 Kotlin
 * `{ HubToastHost(snackbarHost) }` lambda。
 */
private class HubToastHostContent(
    private val snackbarHost: SnackbarHostState,
) {
    @Composable
    operator fun invoke() {
        HubToastHost(snackbarHost)
    }
}
