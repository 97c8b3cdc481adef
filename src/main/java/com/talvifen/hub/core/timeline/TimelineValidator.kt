/*
 * Checks a plan and collects every problem as a text message, rather than stopping at the first
 * one. It returns the messages in a CheckResult together with a validity flag and the total
 * segment count. The per-track timing checks always run. The channel existence and online checks
 * need a device manager, a tag database and a non-empty device id. The interlock check needs only
 * the device manager and a device that has interlock enabled.
 */
package com.talvifen.hub.core.timeline

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import kotlin.math.abs

// ── TimelineValidator ──
// 校验：①至少一个控制段 ②每段时间合法且末>首 ③同轨道各段首尾相接、从 0 秒开始
//      ⑤互锁（设备 InterlockEnabled 时，不同轨道的 ON 段不可重叠）
//      ⑥结束条件范围 ⑦通道存在性/在线。

private fun overlaps(a: Segment, b: Segment): Boolean =
    a.startTime < b.endTime && b.startTime < a.endTime

/**
 * Tolerance for comparing times that should coincide, which absorbs floating-point drift from
 * boundary edits.
 */
private const val EPS = 1e-6

fun checkPlan(
    plan: Plan,
    devices: DeviceManager?,
    tags: TagDatabase?,
): CheckResult {
    val problems = mutableListOf<String>()

    // ① 至少一个控制段
    var totalSegs = 0
    for (t in plan.tracks) totalSegs += t.segments.size
    if (totalSegs == 0) {
        problems.add("至少需要一个控制段")
    }

    for (t in plan.tracks) {
        if (t.segments.isEmpty()) continue
        // The value -1 marks that no segment has been seen yet, so the first segment is never
        // tested for continuity.
        var prevEnd = -1.0
        for (s in t.segments) {
            // ② 每段结束 > 开始 + 时长为有限数
            if (s.startTime.isInfinite() || s.startTime.isNaN()
                || s.endTime.isInfinite() || s.endTime.isNaN()) {
                problems.add("轨道 ${t.channelId} 含非法时间")
                // Stops checking this track after its first invalid segment, although the
                // start-at-zero check below still runs.
                break
            }
            if (s.endTime <= s.startTime) {
                problems.add("轨道 ${t.channelId} 控制段结束须晚于开始")
                break
            }
            // ③ 本轨道各段须首尾相接（起点与上一段结束相差超过 EPS 即不连续）
            if (prevEnd >= 0 && abs(s.startTime - prevEnd) > EPS) {
                problems.add("轨道 ${t.channelId} 控制段不连续")
            }
            prevEnd = s.endTime
        }
        // 从 t=0 开始
        if (abs(t.segments.first().startTime) > EPS) {
            problems.add("轨道 ${t.channelId} 应从 0 秒开始")
        }
    }

    // ⑦ 通道存在性/在线
    if (devices != null && tags != null && plan.deviceId.isNotEmpty()) {
        val chs = tags.channels(plan.deviceId)
        for (t in plan.tracks) {
            val c = chs.firstOrNull { ch -> ch.id == t.channelId }
            when {
                c == null -> problems.add("通道 ${t.channelId} 不存在")
                !c.online -> problems.add("通道 ${t.channelId} 离线")
            }
        }
    }

    // ⑤ 互锁检查：若设备 InterlockEnabled，任一轨道 ON 区间与另一轨道 ON 区间重叠即冲突
    if (devices != null && plan.deviceId.isNotEmpty()) {
        val dev = devices.deviceById(plan.deviceId)
        if (dev != null && dev.interlockEnabled) {
            for (i in plan.tracks.indices) {
                for (j in i + 1 until plan.tracks.size) {
                    for (a in plan.tracks[i].segments) {
                        if (a.state != Segment.State.On) continue
                        for (b in plan.tracks[j].segments) {
                            if (b.state != Segment.State.On) continue
                            if (overlaps(a, b)) {
                                problems.add("互锁冲突：${plan.tracks[i].channelId} 与 ${plan.tracks[j].channelId} 同时上电")
                                // This break leaves only the innermost loop, so each ON segment of
                                // track i that overlaps track j adds its own message. For example,
                                // two such segments give two messages.
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    // ⑥ 结束条件范围
    val mode = plan.stop
    when (mode) {
        Plan.Stop.Infinite -> { /* 永久循环 */ }
        Plan.Stop.LoopCount -> {
            if (plan.loopCount !in 1..9999) {
                problems.add("循环次数须在 1–9999")
            }
        }
        Plan.Stop.TotalDuration -> {
            // The upper bound is 30 days in seconds: 86400 × 30 = 2592000.
            if (plan.duration < 0.01 || plan.duration > 86400.0 * 30) {
                problems.add("总持续时间须在 0.01–2592000 秒")
            }
        }
    }

    return CheckResult(problems.isEmpty(), problems, totalSegs)
}
