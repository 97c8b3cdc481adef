package com.talvifen.hub.ui.screens.schedule

import androidx.compose.runtime.MutableState

/**
 * ScheduleWorkspaceScreen detailScaffold 中新建按钮 onClick 闭包类，对应 Kotlin
 * `onClick = { openNewDialog(dialogTarget) }` lambda。
 */
private class OpenNewDialogDetailAction(
    private val dialogTarget: MutableState<String?>,
) : () -> Unit {
    /**
     * Same call as the other new-dialog actions, used from the detail scaffold.
     */
    override operator fun invoke() {
        openNewDialog(dialogTarget)
    }
}
