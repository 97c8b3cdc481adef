package com.talvifen.hub.core

/** 通道上电默认状态设置事件。 */
data class DefaultPowerEv(val deviceId: String, val channelId: String, val on: Boolean)
