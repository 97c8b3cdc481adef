package com.talvifen.hub.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.floor

/**
 * Thread-safe per-(device, channel) sample buffer with three stores:
 *
 * - Raw ring buffer: latest 6000 samples (2 min at 50 Hz / 1 min at 100 Hz),
 *   plus a cached effective interval (sec/sample). Used when the requested window
 *   is short enough.
 * - Multi-level decimation ring buffers (1 h @ 1 s, 24 h @ 1 min, 365 d @ 1 hr).
 *   Old raw data is decimated into the finest tier as it falls out of the raw
 *   ring, and coarser tiers fold in cascade-on-full.
 * - Per-channel real-time clock for sample timestamps.
 *
 * Pushes bump `version` (a StateFlow).
 */
class SampleBuffer(
    private val capacity: Int = 6000,
    private val clock: MonotonicClock = SystemMonotonicClock()
) {

    /**
     * Aggregate of one grid slot: min, max and sum per quantity plus the sample count, so mean =
     * sum / count.
     */
    private class Bucket(
        var startSec: Double = 0.0,
        var vMin: Double = 0.0, var vMax: Double = 0.0, var vSum: Double = 0.0,
        var aMin: Double = 0.0, var aMax: Double = 0.0, var aSum: Double = 0.0,
        var count: Int = 0
    )

    @Volatile private var sampleRateHz: Int = 50
    /**
     * Shared by every channel and latched from whichever channel pushed last; 0.0 means not yet
     * measured.
     */
    @Volatile private var effectiveIntervalSec: Double = 0.0

    /**
     * Guards all four maps below; each map is keyed by device id, then channel id.
     */
    private val lock = Any()
    private val buffers = HashMap<String, HashMap<String, ArrayDeque<Sample>>>()
    private val histories = HashMap<String, HashMap<String, ArrayDeque<ArrayDeque<Bucket>>>>()
    private val clocks = HashMap<String, HashMap<String, RealTimeClock>>()
    private val lastSession = HashMap<String, HashMap<String, Long>>()

    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version.asStateFlow()

    /**
     * Set the nominal sample rate. The buffer measures the actual interval from
     * sample timestamps; this rate is the fallback for rawSpanSeconds() until an
     * interval has been measured.
     */
    fun setSampleRateHz(hz: Int) {
        // Clamped so rawSpanSeconds() never divides by zero.
        sampleRateHz = hz.coerceAtLeast(1)
        effectiveIntervalSec = 0.0 // reset; next push will re-measure
    }

    fun sampleRateHz(): Int = sampleRateHz

    /**
     * Example: 6000 samples at 50 Hz is 120 s; with a measured 0.01 s interval it is 60 s.
     */
    fun rawSpanSeconds(): Double =
        if (effectiveIntervalSec > 0.0) capacity * effectiveIntervalSec
        else capacity.toDouble() / sampleRateHz

    fun push(
        deviceId: String,
        channelId: String,
        tick: Long,
        voltage: Double,
        current: Double,
        // 0 = no session tracking; once a non-zero session id is stored, a
        // different one wipes this channel's data.
        sessionId: Long = 0L,
        timeSec: Double = -1.0
    ) {
        synchronized(lock) {
            // Per-channel session guard: if the session id has changed for THIS
            // channel since the last push, wipe this channel's data so the new
            // session starts on a clean baseline.
            val prevSession = lastSession[deviceId]?.get(channelId) ?: 0L
            // A stored 0 never triggers a wipe. A push with id 0 after id 5 does wipe, and then
            // stores 0.
            if (prevSession != 0L && prevSession != sessionId) {
                clearLocked(deviceId, channelId)
            }

            val buf = buffers.getOrPut(deviceId) { HashMap() }
                .getOrPut(channelId) { ArrayDeque() }
            // Created on first push, and again after a wipe because clearLocked removes it.
            val rt = clocks.getOrPut(deviceId) { HashMap() }
                .getOrPut(channelId) { RealTimeClock(clock) }
            // A negative timestamp (the -1.0 default) means the buffer derives
            // timeSec from the channel's own monotonic clock.
            val sampleTimeSec = if (timeSec >= 0.0) timeSec else rt.elapsed()

            // Latch the actual inter-sample interval so rawSpanSeconds() reflects
            // reality.
            if (buf.isNotEmpty()) {
                // Zero or negative gaps from duplicate or out-of-order timestamps leave the
                // latched interval unchanged.
                val dt = sampleTimeSec - buf.last().timeSec
                if (dt > 0.0) effectiveIntervalSec = dt
            }

            buf.addLast(Sample(tick, sampleTimeSec, voltage, current))

            // Stored after the wipe check, so the next push compares against this id.
            lastSession.getOrPut(deviceId) { HashMap() }[channelId] = sessionId

            // Evict-on-full: every sample leaving the raw ring folds into the
            // finest decimation tier (which cascades up).
            while (buf.size > capacity) {
                val old = buf.removeFirst()
                val tiers = historyOf(deviceId, channelId)
                // Each evicted sample enters tier 0 as a count-1 bucket; at 50 Hz, 50 of them
                // merge into one 1 s slot.
                foldInto(tiers, 0, Bucket(
                    startSec = old.timeSec,
                    vMin = old.voltage, vMax = old.voltage, vSum = old.voltage,
                    aMin = old.current, aMax = old.current, aSum = old.current,
                    count = 1
                ))
            }
        }
        // Bumped on every push, including one that wiped the channel.
        _version.update { it + 1 }
    }

    /** Raw samples in order, oldest first. */
    fun samples(deviceId: String, channelId: String): List<Sample> = synchronized(lock) {
        // The list is a copy, but the Sample objects in it are shared with the ring.
        buffers[deviceId]?.get(channelId)?.toList() ?: emptyList()
    }

    fun lastTick(deviceId: String, channelId: String): Long = synchronized(lock) {
        // -1 when the channel has no raw samples.
        buffers[deviceId]?.get(channelId)?.lastOrNull()?.tick ?: -1L
    }

    // Which stored quantity to query.
    enum class Quantity { Voltage, Current }

    /** Decimated entries from lowest-rate (oldest) tier to highest-rate, in time order. */
    fun history(deviceId: String, channelId: String, q: Quantity): List<HistoryPoint> = synchronized(lock) {
        // Tiers exist only after the first eviction, so a channel that has never overflowed its
        // ring yields an empty list.
        val tiers = histories[deviceId]?.get(channelId) ?: return@synchronized emptyList()
        val out = ArrayList<HistoryPoint>()
        // Coarsest tier first, because coarser tiers hold data that aged out of finer ones.
        for (tier in 2 downTo 0) {
            for (b in tiers[tier]) {
                when (q) {
                    Quantity.Voltage -> out.add(HistoryPoint(b.startSec, b.vMin, b.vMax, b.vSum, b.count))
                    Quantity.Current -> out.add(HistoryPoint(b.startSec, b.aMin, b.aMax, b.aSum, b.count))
                }
            }
        }
        return@synchronized out
    }

    /** Result of [windowSeries]: either raw samples or min/max/sum buckets. */
    data class WindowSeries(
        var isRaw: Boolean = false,
        var raw: List<Sample> = emptyList(),
        var buckets: List<HistoryPoint> = emptyList()
    )

    /**
     * Return series covering the requested window:
     *  - window in raw range → raw samples (full timestamp + values).
     *  - window beyond raw range → decimated buckets (oldest tier first), with
     *    the live raw region folded in as 1-sample-wide points so the right
     *    edge is current.
     */
    fun windowSeries(
        deviceId: String, channelId: String, q: Quantity, windowSeconds: Double
    ): WindowSeries = synchronized(lock) {
        /**
         * The whole raw ring is returned, not trimmed to windowSeconds.
         */
        if (windowSeconds <= rawSpanSeconds()) {
            return@synchronized WindowSeries(true, raw = samples(deviceId, channelId))
        }
        val out = ArrayList<HistoryPoint>(history(deviceId, channelId, q))
        // Append the raw region as one point per sample (1×1 buckets).
        val raw = buffers[deviceId]?.get(channelId) ?: emptyList<Sample>()
        for (s in raw) {
            val v = if (q == Quantity.Voltage) s.voltage else s.current
            // min = max = sum = v with count 1, so the same sum / count mean applies.
            out.add(HistoryPoint(s.timeSec, v, v, v, 1))
        }
        return@synchronized WindowSeries(false, buckets = out)
    }

    fun clear(deviceId: String, channelId: String) = synchronized(lock) {
        clearLocked(deviceId, channelId)
    }

    /**
     * Sample rate, latched interval and version are left as they are.
     */
    fun clearAll() = synchronized(lock) {
        buffers.clear()
        histories.clear()
        clocks.clear()
        lastSession.clear()
    }

    /** Raw sample count for a channel. */
    fun rawCount(deviceId: String, channelId: String): Int = synchronized(lock) {
        buffers[deviceId]?.get(channelId)?.size ?: 0
    }

    /** Total buckets across all tiers for a channel. */
    fun bucketCount(deviceId: String, channelId: String): Int = synchronized(lock) {
        histories[deviceId]?.get(channelId)?.sumOf { it.size } ?: 0
    }

    /**
     * Caller must hold lock. The device-level maps stay, even when they become empty.
     */
    private fun clearLocked(deviceId: String, channelId: String) {
        buffers[deviceId]?.remove(channelId)
        histories[deviceId]?.remove(channelId)
        clocks[deviceId]?.remove(channelId)
        lastSession[deviceId]?.remove(channelId)
    }

    // ───────── Multi-level decimation cascade ─────────

    private fun historyOf(deviceId: String, channelId: String): ArrayDeque<ArrayDeque<Bucket>> =
        histories.getOrPut(deviceId) { HashMap() }.getOrPut(channelId) {
            val tiers = ArrayDeque<ArrayDeque<Bucket>>()
            repeat(TIER_BUCKET_COUNTS.size) { tiers.add(ArrayDeque()) }
            tiers
        }

    /**
     * Cascade-on-full: fold an incoming bucket into the given tier. The incoming
     * bucket is snapped to an even tier boundary so coarser tiers stay continuous
     * regardless of producer-clock granularity. If a bucket with the same snapped
     * start already exists it merges; if the tier is full, the oldest buckets
     * cascade-fold into the next-higher tier.
     */
    private fun foldInto(tiers: ArrayDeque<ArrayDeque<Bucket>>, level: Int, b: Bucket) {
        // Buckets folded out of the coarsest tier are dropped.
        if (level >= TIER_BUCKET_COUNTS.size) return
        val tier = tiers[level]
        val tierSec = tierSpanSec(level)
        // Snap incoming bucket to this tier's grid.
        b.startSec = floor(b.startSec / tierSec) * tierSec

        // Merge if a bucket for this grid slot exists (search from newest).
        var i = tier.size - 1
        while (i >= 0) {
            // Exact equality holds because both start times come from the same floor-and-multiply
            // on this grid.
            if (tier[i].startSec == b.startSec) {
                mergeInto(tier[i], b)
                return
            }
            // Slots are kept in ascending start order, so the scan stops at the first older slot.
            if (tier[i].startSec < b.startSec) break
            i--
        }
        tier.addLast(b)
        // Example: the 3601st one-second bucket pushes the oldest into tier 1, where it merges
        // into its minute slot.
        while (tier.size > TIER_BUCKET_COUNTS[level]) {
            foldInto(tiers, level + 1, tier.removeFirst())
        }
    }

    /**
     * Accumulate src into dst; an empty dst (count == 0) takes src's values.
     */
    private fun mergeInto(dst: Bucket, src: Bucket) {
        if (dst.count == 0) {
            dst.startSec = src.startSec
            dst.vMin = src.vMin; dst.vMax = src.vMax; dst.vSum = src.vSum
            dst.aMin = src.aMin; dst.aMax = src.aMax; dst.aSum = src.aSum
            dst.count = src.count
            return
        }
        if (src.vMin < dst.vMin) dst.vMin = src.vMin
        if (src.vMax > dst.vMax) dst.vMax = src.vMax
        dst.vSum += src.vSum
        if (src.aMin < dst.aMin) dst.aMin = src.aMin
        if (src.aMax > dst.aMax) dst.aMax = src.aMax
        dst.aSum += src.aSum
        dst.count += src.count
    }

    private companion object {
        /**
         * 3600 × 1 s = 1 h, 1440 × 60 s = 24 h, 8760 × 3600 s = 365 d.
         */
        val TIER_BUCKET_COUNTS = intArrayOf(3600, 1440, 8760)

        /**
         * Any index of 2 or more gets the hourly span.
         */
        fun tierSpanSec(tierIdx: Int): Double = when (tierIdx) {
            0 -> 1.0           // 1 h
            1 -> 60.0          // 24 h
            else -> 3600.0     // 365 d
        }
    }
}
