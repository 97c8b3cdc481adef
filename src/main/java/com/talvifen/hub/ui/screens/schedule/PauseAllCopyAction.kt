/*
 * Zero-argument function object that forwards each invocation to the held state's pauseAll method.
 */
package com.talvifen.hub.ui.screens.schedule

/**
 * ScheduleWorkspaceScreen 另一处全部暂停 onClick 闭包类，对应成员函数引用 `state::pauseAll`。
 */
private class PauseAllCopyAction(
    private val receiver: ScheduleWorkspaceState,
) : () -> Unit {
    override operator fun invoke() {
        receiver.pauseAll()
    }
}
