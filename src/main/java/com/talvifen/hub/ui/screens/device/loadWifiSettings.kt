/*
 * One-shot fetch of WiFi settings for the active device; failures and null results leave state
 * unchanged.
 */
package com.talvifen.hub.ui.screens.device

import com.talvifen.hub.transport.WifiSettings

internal suspend fun DeviceWorkspaceState.loadWifiSettings(load: suspend (String) -> WifiSettings?) {
    runCatching { load(activeId) }.getOrNull()?.let {
        wifiLoaded = true; if (!wifiEditing) _wifiSettings.value = it
    }
}
