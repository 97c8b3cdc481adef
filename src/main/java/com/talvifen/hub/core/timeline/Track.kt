/*
 * Holds one channel's ordered segments. Its length is the end of the last segment, or 0 when the
 * track is empty.
 */
package com.talvifen.hub.core.timeline

data class Track(
    var channelId: String = "",
    /** 控制段序列：相邻段对齐，共享时刻（连接点）。覆盖 [0, 循环总长]。 */
    var segments: MutableList<Segment> = mutableListOf(),
) {
    fun length(): Double = segments.lastOrNull()?.endTime ?: 0.0
}
