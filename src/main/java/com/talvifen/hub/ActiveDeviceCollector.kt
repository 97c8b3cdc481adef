/*
 * Copies each emitted active device id, in order, into the activity's id state, then the executor,
 * then the log workspace when it exists.
 */
package com.talvifen.hub

import com.talvifen.hub.core.automation.Executor

import kotlinx.coroutines.flow.FlowCollector

/** 活跃设备切换后同步活跃 id、自动化执行器与日志工作区。 */
internal class ActiveDeviceCollector(
    private val activity: MainActivity,
    private val executor: Executor,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        activity.activeIdState.value = value
        // A null id reaches the executor and the log workspace as an empty string.
        executor.setDeviceId(value.orEmpty())
        activity.logStateState.value?.setActiveDeviceId(value.orEmpty())
    }
}
