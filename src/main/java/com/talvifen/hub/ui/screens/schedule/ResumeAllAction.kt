/*
 * Zero-argument function object that forwards each invocation to the held state's resumeAll
 * method.
 */
package com.talvifen.hub.ui.screens.schedule

/**
 * ScheduleWorkspaceScreen 全部恢复 onClick 闭包类，对应成员函数引用 `state::resumeAll`。
 */
private class ResumeAllAction(
    private val receiver: ScheduleWorkspaceState,
) : () -> Unit {
    override operator fun invoke() {
        receiver.resumeAll()
    }
}
