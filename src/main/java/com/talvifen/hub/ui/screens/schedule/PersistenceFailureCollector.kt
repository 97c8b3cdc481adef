/*
 * Turns schedule messages from a flow into user notices: each PersistenceFailed message builds a
 * text from its path, then shows it as a snackbar for ZH or logs a warning otherwise. Other
 * message kinds fall through the when with no effect.
 */
package com.talvifen.hub.ui.screens.schedule

import android.util.Log
import androidx.compose.material3.SnackbarHostState
import com.talvifen.hub.ui.AppLanguage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * ScheduleWorkspaceScreen 持久化失败 collector 闭包类，对应 Kotlin `collect { message -> when... }`
 * lambda：ZH 走 snackbar，其他语言只写 Log.w。
 */
private class PersistenceFailureCollector(
    private val lang: AppLanguage,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
) : FlowCollector<ScheduleMessage> {
    override suspend fun emit(message: ScheduleMessage) {
        when (message) {
            is ScheduleMessage.PersistenceFailed -> {
                val s = "调度数据保存失败：" + message.path
                if (lang == AppLanguage.ZH) {
                    // showSnackbar suspends until the snackbar is dismissed, so launching on the
                    // held scope keeps emit from stalling collection of later messages.
                    scope.launch { snackbarHost.showSnackbar(s) }
                } else {
                    Log.w("ScheduleWorkspace", s)
                }
            }
        }
    }
}
