/*
 * Collects the transport's active-id flow and hands each value to an ActiveDeviceCollector.
 */
package com.talvifen.hub

import com.talvifen.hub.core.automation.Executor
import com.talvifen.hub.transport.DeviceTransport

/** 监听活跃设备切换并同步活跃 id、自动化执行器与日志工作区。 */
internal class ActiveIdWatcher(
    private val transport: DeviceTransport,
    private val activity: MainActivity,
    private val executor: Executor,
) {
    /**
     * Suspends until the flow completes or fails, or the coroutine is cancelled.
     */
    suspend operator fun invoke() {
        transport.activeIdChanged.collect(ActiveDeviceCollector(activity, executor))
    }
}
