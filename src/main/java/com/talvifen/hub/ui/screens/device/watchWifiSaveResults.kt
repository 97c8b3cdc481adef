/*
 * Clears the saving flag and posts a status message only for save results of the active device.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.transport.WifiSaveResult
import kotlinx.coroutines.flow.SharedFlow

internal suspend fun DeviceWorkspaceState.watchWifiSaveResults(flow: SharedFlow<WifiSaveResult>) {
    flow.collect { save ->
        if (save.deviceId != activeId) return@collect
        _wifiSaving.value = false
        // On failure, the detail message is appended only when non-empty.
        emitText(if (save.ok) "WiFi 配置已读回确认" else "WiFi 保存失败${if (save.message.isEmpty()) "" else "：${save.message}"}")
    }
}
