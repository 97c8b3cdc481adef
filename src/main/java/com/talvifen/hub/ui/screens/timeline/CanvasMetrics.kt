package com.talvifen.hub.ui.screens.timeline

import com.talvifen.hub.core.timeline.Plan

/**
 * 时间轴画布的度量参数。
 */
internal data class CanvasMetrics(
    val secondsPerPixel: Double,
    val paddingPx: Float,
    val laneHeightPx: Float,
    val gapPx: Float,
    val edgeHitPx: Float,
    val plan: Plan,
)
