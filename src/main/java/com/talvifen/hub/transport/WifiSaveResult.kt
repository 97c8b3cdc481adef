package com.talvifen.hub.transport

/** Outcome of saving WiFi settings for one device. */
data class WifiSaveResult(
    val deviceId: String,
    val ok: Boolean,
    val message: String = "",
)
