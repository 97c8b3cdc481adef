package com.talvifen.hub.transport

/** Asynchronous device report. */
data class DeviceEvent(val deviceId: String, val code: Int, val errorFlags: Int)
