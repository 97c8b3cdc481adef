package com.talvifen.hub.ui.screens.timeline

import androidx.compose.ui.unit.Dp

/**
 * 时间轴方块操作菜单的目标；x/y 为菜单锚点。
 */
internal data class SegmentMenuTarget(
    val track: Int,
    val segment: Int,
    val x: Dp,
    val y: Dp,
)
