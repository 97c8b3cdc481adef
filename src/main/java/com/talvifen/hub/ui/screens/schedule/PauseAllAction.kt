package com.talvifen.hub.ui.screens.schedule

/**
 * ScheduleWorkspaceScreen 全部暂停 onClick 闭包类，对应对 state 的成员函数引用 `state::pauseAll`。
 */
private class PauseAllAction(
    private val receiver: ScheduleWorkspaceState,
) : () -> Unit {
    /**
     * Calls pauseAll on the captured state instance on every click.
     */
    override operator fun invoke() {
        receiver.pauseAll()
    }
}
