package com.talvifen.hub.core

/** 历史采样点：时间、最小值、最大值、累加和与样本数。 */
data class HistoryPoint(
    var timeSec: Double = 0.0, var min: Double = 0.0, var max: Double = 0.0,
    var sum: Double = 0.0, var count: Int = 0
)
