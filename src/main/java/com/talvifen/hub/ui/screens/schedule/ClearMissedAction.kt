/*
 * Zero-argument function object that forwards each invocation to the held state's clearMissed
 * method.
 */
package com.talvifen.hub.ui.screens.schedule

/**
 * ScheduleWorkspaceScreen 清除错过 onClick 闭包类，对应成员函数引用 `state::clearMissed`。
 */
private class ClearMissedAction(
    private val receiver: ScheduleWorkspaceState,
) : () -> Unit {
    override operator fun invoke() {
        receiver.clearMissed()
    }
}
