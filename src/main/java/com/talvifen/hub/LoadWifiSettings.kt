/*
 * Fetches a device's Wi-Fi settings through the transport, or null when there is no transport.
 */
package com.talvifen.hub

import com.talvifen.hub.transport.DeviceTransport
import com.talvifen.hub.transport.WifiSettings

suspend fun loadWifiSettings(transport: DeviceTransport?, id: String): WifiSettings? =
    transport?.refreshWifiSettings(id)
