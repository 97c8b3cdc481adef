package com.talvifen.hub.core

/** 通道数据线默认状态设置事件。 */
data class DefaultDataEv(val deviceId: String, val channelId: String, val on: Boolean)
