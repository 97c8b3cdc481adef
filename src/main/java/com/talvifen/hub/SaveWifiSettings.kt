/*
 * Writes Wi-Fi credentials for a device on the IO dispatcher, and does nothing without a
 * transport.
 */
package com.talvifen.hub

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.saveWifiSettings(id: String, ssid: String, pass: String, write: Boolean) {
    withContext(Dispatchers.IO) { deviceTransport?.setWifiSettings(id, ssid, pass, write) }
}
