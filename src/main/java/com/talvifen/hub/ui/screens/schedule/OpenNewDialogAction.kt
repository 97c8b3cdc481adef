package com.talvifen.hub.ui.screens.schedule

import androidx.compose.runtime.MutableState

/**
 * ScheduleWorkspaceScreen 新建按钮 onClick 闭包类，对应 Kotlin
 * `onClick = { openNewDialog(dialogTarget) }` lambda。
 */
private class OpenNewDialogAction(
    private val dialogTarget: MutableState<String?>,
) : () -> Unit {
    /**
     * Hands over the dialog target state holder rather than its current value.
     */
    override operator fun invoke() {
        openNewDialog(dialogTarget)
    }
}
