/*
 * Edits a track's segments in place for drag gestures: setBoundary moves the shared point between
 * two neighbouring segments, and moveSegment shifts one segment whole while its neighbours stretch
 * or shrink. Both functions clamp so that every touched segment keeps at least minDur.
 */
package com.talvifen.hub.core.timeline

import kotlin.math.max

/**
 * 拖拽边界：移动第 k 段的起点（即前一段的结束），k 超出末段时移动末段结束时间。
 * 推至相邻段但保持最小时长 [minDur]。返回新的边界时间。
 */
fun setBoundary(t: Track, k: Int, time: Double, minDur: Double): Double {
    val segs = t.segments
    val n = segs.size
    if (n == 0) return 0.0
    if (k <= 0) return 0.0
    if (k >= n) {
        // 末端移动即结束时间
        val last = segs[n - 1]
        last.endTime = max(last.startTime + minDur, time)
        return last.endTime
    }
    val a = segs[k - 1]; val b = segs[k]
    val lo = a.startTime + minDur
    val hi = b.endTime - minDur
    // If the two neighbours are too short to hold two minDur spans, nothing changes and the
    // current boundary is returned.
    if (hi < lo) return a.endTime
    val clamped = time.coerceIn(lo, hi)
    a.endTime = clamped
    b.startTime = clamped
    return clamped
}

/**
 * 拖拽控制段：整段移动，前后邻段等长吸收。
 * 返回实际移动量（dt，可能受约束截断）。
 */
fun moveSegment(t: Track, seg: Int, delta: Double, minDur: Double): Double {
    val n = t.segments.size
    if (seg < 0 || seg >= n) return 0.0
    val s = t.segments[seg]
    val segStart = s.startTime
    val segLen = s.endTime - s.startTime

    // 允许移动的范围
    val lo = if (seg > 0) t.segments[seg - 1].startTime + minDur else 0.0
    // For example, if the next segment ends at 10, minDur is 1 and segLen is 3, the latest start
    // is 6.
    val hi = if (seg + 1 < n) t.segments[seg + 1].endTime - minDur - segLen else 1e18
    if (hi < lo) return 0.0
    var nStart = segStart + delta
    if (nStart < lo) nStart = lo
    if (nStart > hi) nStart = hi
    val nEnd = nStart + segLen

    // 同步相邻段
    if (seg > 0) t.segments[seg - 1].endTime = nStart
    s.startTime = nStart
    s.endTime = nEnd
    if (seg + 1 < n) t.segments[seg + 1].startTime = nEnd
    return nStart - segStart
}
