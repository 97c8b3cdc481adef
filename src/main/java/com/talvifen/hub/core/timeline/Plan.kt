/*
 * A plan holds tracks of timed segments plus stop, completion and failure settings. planLength
 * reports the latest segment end, and normalize rewrites each track in place by sorting and
 * merging touching same-state segments.
 */
package com.talvifen.hub.core.timeline

import kotlin.math.abs

/** 一条时间线。 */
data class Plan(
    var id: String = "",
    var name: String = "",
    var deviceId: String = "",
    var stop: Stop = Stop.TotalDuration,
    var loopCount: Int = 1,
    var duration: Double = 10.0,
    var completionPolicy: CompletionPolicy = CompletionPolicy.KeepLastState,
    var failurePolicy: FailurePolicy = FailurePolicy.SafePowerOff,
    var tracks: MutableList<Track> = mutableListOf()
) {
    /**
     * Folding from 0.0 gives 0 for a plan with no segments; segments ending at 4 and 9 give 9.
     */
    fun planLength(): Double = tracks.flatMap { it.segments }.fold(0.0) { acc, seg -> maxOf(acc, seg.endTime) }

    /** 合并时间相邻且状态相同的 segment。 */
    fun normalize() {
        tracks.forEach { track ->
            if (track.segments.size > 1) track.segments.sortBy { it.startTime }
            val kept = mutableListOf<Segment>()
            for (seg in track.segments) {
                val last = kept.lastOrNull()
                // Ends within 1e-6 count as touching, so [0,5] and [5,8] in one state merge to
                // [0,8]; overlaps stay apart.
                if (last != null && abs(last.endTime - seg.startTime) < 1e-6 && last.state == seg.state) {
                    last.endTime = maxOf(last.endTime, seg.endTime)
                    // The merged segment keeps its note unless empty.
                    if (last.note.isEmpty()) last.note = seg.note
                } else {
                    kept += seg
                }
            }
            track.segments = kept
        }
    }

    enum class Stop { Infinite, LoopCount, TotalDuration }

    /** 播完后的收尾策略：KeepLastState=保持最后状态 / PowerOffAll=全部关闭。 */
    enum class CompletionPolicy { KeepLastState, PowerOffAll }

    /** 失败时的处理策略：SafePowerOff=安全关闭 / KeepState=保持状态。 */
    enum class FailurePolicy { SafePowerOff, KeepState }
}
