/*
 * Applies pushed WiFi settings for the active device while leaving any edit in progress untouched.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.transport.WifiSettings
import kotlinx.coroutines.flow.SharedFlow

internal suspend fun DeviceWorkspaceState.collectWifiSettings(flow: SharedFlow<Pair<String, WifiSettings>>) {
    // A SharedFlow collect does not complete, so this runs until cancelled.
    flow.collect { (deviceId, settings) ->
        if (deviceId == activeId) { wifiLoaded = true; if (!wifiEditing) _wifiSettings.value = settings }
    }
}
