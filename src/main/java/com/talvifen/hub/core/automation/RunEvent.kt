package com.talvifen.hub.core.automation

/**
 * 单条执行与观测事件。
 * @param offsetSec 相对执行开始的偏移秒数
 */
data class RunEvent(
    val time: String = "",
    val offsetSec: Double = 0.0,
    val level: String = "info",
    val blockType: String = "",
    val step: Int = 0,
    val text: String = "",
)
