package com.talvifen.hub.transport

/** WiFi credentials for one device. */
data class WifiSettings(
    val ssid: String,
    val password: String,
)
