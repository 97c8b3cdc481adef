package com.talvifen.hub.core

/** 线路通断事件。 */
data class LineEv(val deviceId: String, val channelId: String, val on: Boolean)
