package com.talvifen.hub.ui.screens.timeline

/** 命中的边。 */
internal data class SegmentHit(
    val track: Int,
    val segment: Int,
    val edge: Int,
)
