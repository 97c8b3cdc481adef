/*
 * Uses a MonotonicClock to report seconds since the previous sinceLast call and since the first
 * call of either method. -1 marks a time as unset.
 */
package com.talvifen.hub.core

/** 两次调用之间的单调时间差（秒）；首次返回 0。 */
class RealTimeClock(private val clock: MonotonicClock) {
    private var lastSec = -1.0
    private var originSec = -1.0

    /** 清除起点与上次时刻 */
    fun reset() { lastSec = -1.0; originSec = -1.0 }

    fun sinceLast(): Double {
        val now = clock.elapsedSec()
        if (originSec < 0) originSec = now
        if (lastSec < 0) {
            lastSec = now
            return 0.0  // 首次：dt=0
        }
        var dt = now - lastSec
        lastSec = now
        // lastSec has already moved to now, so a backward jump is absorbed.
        if (dt < 0) dt = 0.0  // 防御性钳位
        return dt
    }

    /** 自首次调用以来经过的秒数 */
    fun elapsed(): Double {
        val now = clock.elapsedSec()
        if (originSec < 0) originSec = now
        return now - originSec
    }
}
