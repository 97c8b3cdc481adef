package com.talvifen.hub.core.automation

/**
 * 等待进度数据。
 * detail 为进度描述,remainingSec 为剩余秒数,totalSec 为总秒数。
 */
data class WaitProgress(
    val detail: String,
    val remainingSec: Double,
    val totalSec: Double = 0.0,
)
