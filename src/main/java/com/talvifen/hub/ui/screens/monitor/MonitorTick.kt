package com.talvifen.hub.ui.screens.monitor

import com.talvifen.hub.core.SampleBuffer.WindowSeries

/// 一次刷新出的一组展示数据：stats + 帧率 + 电压/电流均值与目标值 + 各分桶序列 + 窗口段信息。
data class MonitorTick(
    val stats: List<MonitorChannelStats> = emptyList(),
    val frameRateHz: Int = 0,
    val meanVoltage: Double = 0.0,
    val meanCurrent: Double = 0.0,
    val targetVoltage: Double? = null,
    val targetCurrent: Double? = null,
    val bucketVoltage: Map<String, WindowSeries> = emptyMap(),
    val bucketCurrent: Map<String, WindowSeries> = emptyMap(),
    val isBucket: Boolean = false,
    val spanSec: Double = 0.0,
    val rightSec: Double = 0.0,
    val hasSamples: Boolean = false,
)
