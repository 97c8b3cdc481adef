package com.talvifen.hub.ui.screens.schedule

import androidx.compose.runtime.MutableState

/**
 * ScheduleWorkspaceScreen 另一处新建按钮 onClick 闭包类，对应 Kotlin
 * `onClick = { openNewDialog(dialogTarget) }` lambda。
 */
private class OpenNewDialogCopyAction(
    private val dialogTarget: MutableState<String?>,
) : () -> Unit {
    /**
     * Identical to OpenNewDialogAction: the state holder is passed, not a snapshot string.
     */
    override operator fun invoke() {
        openNewDialog(dialogTarget)
    }
}
