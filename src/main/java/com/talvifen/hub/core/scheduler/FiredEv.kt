package com.talvifen.hub.core.scheduler

/** 任务到点触发的开关事件。 */
data class FiredEv(val taskId: String, val deviceId: String, val channelId: String, val on: Boolean)
