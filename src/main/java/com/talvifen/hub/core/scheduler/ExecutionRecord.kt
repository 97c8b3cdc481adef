package com.talvifen.hub.core.scheduler

import java.time.Instant

/** 执行历史一条。 */
data class ExecutionRecord(
    val time: Instant,
    val deviceId: String = "",
    val channelId: String = "",
    val on: Boolean = false,
    val success: Boolean = true,
    val detail: String = "",
)
