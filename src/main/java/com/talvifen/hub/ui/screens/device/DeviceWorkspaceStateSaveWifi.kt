/*
 * Runs the given WiFi save for the active device, showing a failure message on any other error.
 */
package com.talvifen.hub.ui.screens.device

import java.util.concurrent.CancellationException

internal suspend fun DeviceWorkspaceState.saveWifiLambda(
    save: suspend (String, String, String, Boolean) -> Unit,
    ssid: String,
    password: String,
    writePassword: Boolean,
) {
    try {
        save(activeId, ssid, password, writePassword)
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a save failure.
        throw error
    } catch (error: Exception) {
        emitText("WiFi 保存失败")
    } finally {
        _wifiSaving.value = false
    }
}
