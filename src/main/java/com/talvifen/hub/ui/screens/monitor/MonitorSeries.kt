package com.talvifen.hub.ui.screens.monitor

import androidx.compose.ui.graphics.Color
import com.talvifen.hub.core.Channel

/// 通道及其曲线颜色。
data class MonitorSeries(
    val channel: Channel,
    val color: Color,
)
