/*
 * Provides the math, formatting and state plumbing for a signal monitor screen. Ascending 1-2-5
 * step tables supply the volts, amps and seconds per division, with helpers to snap or round a
 * value onto them. Pixel sizes turn into grid divisions and a visible time span, and each tick's
 * stats, means and auto-range targets come from the buffered samples in that window. `autoAdopt`
 * takes a new auto-range target only once it leaves a hysteresis band. Two composables keep the
 * saveable UI state and re-read the device and channel list whenever tag or device events bump a
 * version counter.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/** Headroom factor applied to the auto-range values. */
internal const val AUTO_HEADROOM = 1.15

/**
 * Auto-range only adopts a new target once it differs from the adopted value by at least this
 * factor.
 */
internal const val AUTO_HYSTERESIS = 1.3
/**
 * Must stay strictly ascending, because the snap and nearest-step helpers scan it from the first
 * entry and return early.
 */
internal val VOLTAGE_STEPS =
        doubleArrayOf(
                0.002,
                0.005,
                0.010,
                0.020,
                0.050,
                0.100,
                0.200,
                0.500,
                1.0,
                2.0,
                5.0,
                10.0
        )
internal val CURRENT_STEPS = doubleArrayOf(0.5, 1.0, 2.0, 5.0, 10.0)
// Time steps: 10 ms … 10 d
internal val TIME_STEPS =
    doubleArrayOf(
        0.01, 0.02, 0.05,
        0.1, 0.2, 0.5,
        1.0, 2.0, 5.0, 10.0, 20.0, 50.0,
        100.0, 200.0, 500.0,
        1e3, 2e3, 5e3,
        10e3, 20e3, 50e3,
        86_400.0, 172_800.0, 432_000.0, 864_000.0
    )
/**
 * With the tables above, these indices pick 1.0 V/div, 1.0 A/div and 1.0 s/div.
 */
internal const val DEFAULT_VOLTAGE_INDEX = 8
internal const val DEFAULT_CURRENT_INDEX = 1
internal const val DEFAULT_TIME_INDEX = 6

/**
 * Returns the first step at or above the target, so the chosen step is never smaller than
 * requested unless the target exceeds the table, which clamps to the last index; for example, 0.03
 * in `VOLTAGE_STEPS` gives index 4 (0.050).
 */
internal fun snap125UpIndex(steps: DoubleArray, target: Double): Int {
    if (target <= 0.0) return 0
    for (i in steps.indices) {
        if (steps[i] >= target) return i
    }
    return steps.lastIndex
}

/**
 * Same as `snap125UpIndex`, but returns the step value instead of its index.
 */
internal fun snap125Up(steps: DoubleArray, target: Double): Double =
        steps[snap125UpIndex(steps, target)]

/**
 * Picks the step closest on a log scale, so distance is measured as a ratio rather than a
 * difference; for example, 0.3 gives |ln(0.2/0.3)| ≈ 0.405 against |ln(0.5/0.3)| ≈ 0.511, so 0.200
 * (index 6) wins. A tie keeps the earlier index because the comparison is strict.
 */
internal fun nearest125Index(steps: DoubleArray, value: Double): Int {
    if (value <= steps.first()) return 0
    if (value >= steps.last()) return steps.lastIndex
    var bestI = 0
    var bestDist = Double.MAX_VALUE
    for (i in steps.indices) {
        val logRatio = ln(steps[i] / value)
        val dist = abs(logRatio)
        if (dist < bestDist) {
            bestDist = dist
            bestI = i
        }
    }
    return bestI
}

/**
 * Counts a partly visible division as a whole one, plus one; for example, 1000 px at 120 px/div
 * gives floor(8.33) + 1 = 9. A zero or negative size returns 1.
 */
internal fun monitorDivisionsX(widthPx: Float, pxPerDivPx: Float): Int {
    if (widthPx <= 0f || pxPerDivPx <= 0f) return 1
    return floor(widthPx / pxPerDivPx).toInt() + 1
}

/**
 * Counts only whole divisions but never fewer than 1; for example, 500 px at 120 px/div gives 4.
 */
internal fun monitorDivisionsY(heightPx: Float, pxPerDivPx: Float): Int {
    if (heightPx <= 0f || pxPerDivPx <= 0f) return 1
    return max(1, floor(heightPx / pxPerDivPx).toInt())
}

/**
 * Uses the unfloored division count plus one; for example, 1000 px at 120 px/div and 1 s/div gives
 * (8.33 + 1) × 1 ≈ 9.33 s. A zero or negative size returns 0.
 */
internal fun monitorSpanSec(widthPx: Float, pxPerDivPx: Float, timePerDiv: Double): Double {
    if (widthPx <= 0f || pxPerDivPx <= 0f) return 0.0
    return (widthPx / pxPerDivPx + 1.0) * timePerDiv
}

/** Time span covered by the buffered samples of all given channels. */
internal fun monitorHistorySpanSec(
        buffer: SampleBuffer,
        deviceId: String,
        channels: List<Channel>
): Double {
    // Reads each channel's first and last sample as its earliest and latest time. No samples, or a
    // single instant overall, leaves hi not above lo and returns 0.
    var lo = Double.POSITIVE_INFINITY
    var hi = Double.NEGATIVE_INFINITY
    for (ch in channels) {
        val s = buffer.samples(deviceId, ch.id)
        if (s.isNotEmpty()) {
            lo = min(lo, s.first().timeSec)
            hi = max(hi, s.last().timeSec)
        }
    }
    return if (hi > lo) hi - lo else 0.0
}

/** Shows V/A as mV/mA when the magnitude is non-zero and below 1. */
internal fun formatMonitorValue(value: Double, unit: String): String {
    var v = value
    var u = unit
    // Exactly zero stays in the base unit. Any unit other than "V" becomes "mA"; for example, 0.25
    // with "V" gives "250 mV".
    if (abs(value) < 1.0 && abs(value) > 0.0) {
        v = value * 1000.0
        u = if (unit == "V") "mV" else "mA"
    }
    return "${trimNumber(v)} $u"
}

/** Axis unit for the given step size: milli-units below 1 per division. */
internal fun axisUnitFor(valuePerDiv: Double, quantity: SampleBuffer.Quantity): String =
        when {
            quantity == SampleBuffer.Quantity.Voltage && valuePerDiv < 1.0 -> "mV"
            quantity == SampleBuffer.Quantity.Voltage -> "V"
            valuePerDiv < 1.0 -> "mA"
            else -> "A"
        }

/**
 * Decimals come from the step size: floor(-log10(step)) + 1, clamped to 0..6. An mV axis at 0.005
 * V/div has step 5, which gives 0 decimals, so 0.012 prints "12 mV". A V axis at 1.0 V/div gives 1
 * decimal, so 2.0 prints "2.0 V".
 */
internal fun formatAxisValue(value: Double, unit: String, valuePerDiv: Double): String {
    val isMilli = unit.startsWith("m")
    val v = if (isMilli) value * 1000.0 else value
    val stepForPrecision = if (isMilli) valuePerDiv * 1000.0 else valuePerDiv
    val decimals =
            if (stepForPrecision > 0.0)
                    (floor(-log10(stepForPrecision)).toInt() + 1).coerceIn(0, 6)
            else 0
    return String.format(Locale.US, "%.${decimals}f %s", v, unit)
}

/**
 * Any quantity other than "V" or "A" is formatted as time. Values under 1 are scaled by 1000 into
 * milli-units; for example, 0.005 with "V" gives "5 mV/div" and 0.01 as time gives "10 ms/div".
 */
internal fun formatStepLabel(value: Double, quantity: String): String {
    return if (quantity == "V") {
        if (abs(value) <
                        1.0
        )
                "${trimNumber(value * 1000.0)} mV/div"
        else "${trimNumber(value)} V/div"
    } else if (quantity == "A") {
        if (abs(value) <
                        1.0
        )
                "${trimNumber(value * 1000.0)} mA/div"
        else "${trimNumber(value)} A/div"
    } else {
        // Tid: ms / sekunder / min / h / d
        if (abs(value) <
                        1.0
        )
                "${trimNumber(value * 1000.0)} ms/div"
        else "${formatTimeQuantity(value)}/div"
    }
}

/**
 * Compact time quantity with unit: seconds below 60, minutes below 3600, hours below 86400,
 * otherwise days.
 */
private fun formatTimeQuantity(value: Double): String {
    // For example, 90 gives "1.5 min" and 172800 gives "2 d"; values under 1 stay in seconds, so
    // 0.5 gives "0.5 s".
    val abs = abs(value)
    return when {
        abs < 60.0 -> "${trimNumber(value)} s"
        abs < 3_600.0 -> "${trimNumber(value / 60.0)} min"
        abs < 86_400.0 -> "${trimNumber(value / 3_600.0)} h"
        else -> "${trimNumber(value / 86_400.0)} d"
    }
}

internal fun formatAxisTime(seconds: Double): String {
    // Values within 1e-9 of zero print as unsigned "0 s". Otherwise the sign is split off so the
    // unit thresholds compare a magnitude.
    if (abs(seconds) < 1e-9) return "0 s"
    val sign = if (seconds < 0.0) "-" else ""
    return sign + formatTimeQuantity(abs(seconds))
}

/**
 * Unlike `formatAxisTime`, a negative input keeps its sign inside `trimNumber`.
 */
internal fun formatTimeSpan(seconds: Double): String = formatTimeQuantity(seconds)

/**
 * Precision shrinks as magnitude grows, then trailing zeros and a bare dot are trimmed; for
 * example, 12.50 gives "12.5" and 0.004 gives "0.0040", then "0.004". A tiny negative such as
 * -0.00001 formats to "-0.0000", trims to "-0" and is then returned as "0".
 */
internal fun trimNumber(value: Double): String {
    val abs = abs(value)
    val decimals = when {
        abs >= 100.0 -> 0
        abs >= 10.0 -> 1
        abs >= 1.0 -> 2
        abs >= 0.01 -> 3
        else -> 4
    }
    var text = String.format(Locale.US, "%.${decimals}f", value)
    if (text.contains('.')) {
        text = text.trimEnd('0').trimEnd('.')
    }
    return if (text == "-0") "0" else text
}

/**
 * Restore reads by position, so the save and restore lists must keep the same order and length.
 * The hidden-channel set is stored as an ArrayList and turned back into a set on restore.
 */
private val MonitorUiStateSaver: Saver<MonitorUiState, Any> =
        listSaver<MonitorUiState, Any>(
                save = {
                    listOf(
                            it.deviceKey,
                            ArrayList(it.hiddenChannelIds),
                            it.voltageStepIndex,
                            it.currentStepIndex,
                            it.timeStepIndex,
                            it.autoVoltage,
                            it.autoCurrent,
                            it.centerOnMean,
                            it.lookbackSec,
                            it.adoptedVoltage,
                            it.adoptedCurrent
                    )
                },
                restore = {
                    @Suppress("UNCHECKED_CAST")
                    MonitorUiState(
                            it[0] as String,
                            (it[1] as ArrayList<String>).toSet(),
                            it[2] as Int,
                            it[3] as Int,
                            it[4] as Int,
                            it[5] as Boolean,
                            it[6] as Boolean,
                            it[7] as Boolean,
                            it[8] as Double,
                            it[9] as Double,
                            it[10] as Double
                    )
                }
        )

@Composable
fun rememberMonitorUiState(deviceId: String): MonitorUiState {
    val state =
            rememberSaveable(saver = MonitorUiStateSaver) {
                // Positional defaults, in the saver's order: no hidden channels, default step
                // indices, auto voltage, auto current and center-on-mean on, zero lookback, and
                // adopted ranges of 1.0.
                MonitorUiState(
                        deviceId,
                        emptySet(),
                        DEFAULT_VOLTAGE_INDEX,
                        DEFAULT_CURRENT_INDEX,
                        DEFAULT_TIME_INDEX,
                        true,
                        true,
                        true,
                        0.0,
                        1.0,
                        1.0
                )
            }
    // Runs on first composition and on each id change, including when restored state carries a
    // different `deviceKey` than the current id.
    LaunchedEffect(deviceId) { state.onDeviceChanged(deviceId) }
    return state
}

/** Bumps a version on tag and device changes so the device and its channels are re-read. */
@Composable
fun rememberMonitorData(tags: TagDatabase, devices: DeviceManager, deviceId: String): MonitorData {
    // Keyed on `deviceId`, so switching devices starts the counter from 0 again.
    var version by remember(deviceId) { mutableIntStateOf(0) }
    // All collectors are children of this effect and are cancelled and restarted together whenever
    // tags, devices or `deviceId` change.
    LaunchedEffect(tags, devices, deviceId) {
        launch { tags.channelOnlineChanged.collect { version++ } }
        launch { tags.deviceOnlineChanged.collect { version++ } }
        launch { tags.defaultsChanged.collect { version++ } }
        launch { devices.deviceChanged.collect { version++ } }
        launch { devices.deviceListChanged.collect { version++ } }
        // The first tag event bumps the version at once; events arriving during the delay only set
        // dirty, which triggers one more bump after the delay. The loop ends after a quiet delay,
        // so ten events within 100 ms give bumps at 0 and 250 ms.
        launch {
            // Coalesce tag changes: bump the version at most once per MEASURE_THROTTLE_MS.
            var dirty = false
            var scheduled = false
            tags.tagChanged.collect {
                dirty = true
                if (!scheduled) {
                    scheduled = true
                    launch {
                        while (dirty) {
                            dirty = false
                            version++
                            delay(MEASURE_THROTTLE_MS)
                        }
                        scheduled = false
                    }
                }
            }
        }
    }
    // Any version bump re-runs these lookups even when the key objects are unchanged.
    val device = remember(version, devices, deviceId) { devices.deviceById(deviceId) }
    val channels =
            remember(version, tags, deviceId) { tags.channels(deviceId) }
    return MonitorData(device, channels, version)
}

/** Redraw interval (about 30 FPS). */
internal const val DRAW_INTERVAL_MS = 33L

/** Minimum interval between version bumps caused by tag changes. */
internal const val MEASURE_THROTTLE_MS = 250L

/** Stats refresh interval (4 Hz). */
internal const val STATS_INTERVAL_MS = 250L

/** Target redraw rate. */
internal const val TARGET_DRAW_FPS = 30

/** Target stats refresh rate. */
internal const val TARGET_STATS_HZ = 4

/** Window (seconds) over which distinct sample ticks are counted for the frame rate. */
internal const val FRAME_RATE_WINDOW_SEC = 1.0

/**
 * Per-tick monitor computation: per-channel stats, means and auto-range values over the visible
 * window ending [lookbackSec] before the newest sample.
 */
fun computeMonitorTick(
    buffer: SampleBuffer,
    deviceId: String,
    channels: List<Channel>,
    hiddenChannelIds: Set<String>,
    spanSec: Double,
    lookbackSec: Double,
    divisionsY: Int,
    centerOnMean: Boolean,
): MonitorTick {
    // Hidden channels are left out of stats and auto-range, but `measuredFrameRate` below still
    // gets the full channel list.
    val visible = channels.filter { it.id !in hiddenChannelIds }
    val buckets = spanSec > buffer.rawSpanSeconds() // aggregated buckets when the span exceeds the raw data
    // Newest sample time among the visible channels.
    var nowSec = 0.0
    var nowKnown = false
    // Uses the latest last-sample time across visible channels; with no samples, `nowSec` stays 0.
    for (ch in visible) {
        val v = buffer.samples(deviceId, ch.id).lastOrNull()?.timeSec ?: continue
        if (!nowKnown || v > nowSec) {
            nowSec = v
        }
        nowKnown = true
    }
    // The window is [`tEnd` − `spanSec`, `tEnd`], inclusive at both ends; for example, now 100,
    // lookback 5 and span 10 give 85..95.
    val tEnd = nowSec - lookbackSec
    val wStart = tEnd - spanSec
    val voltageSeries = LinkedHashMap<String, SampleBuffer.WindowSeries>()
    val currentSeries = LinkedHashMap<String, SampleBuffer.WindowSeries>()
    val perChannelV = ArrayList<MonitorChannelStats>(visible.size)
    val allV = Acc()
    val allI = Acc()
    for (ch in visible) {
        val cv = Acc()
        val ci = Acc()
        // Only this path fills the series maps, so with raw samples the returned maps stay empty.
        if (buckets) {
            val ws = buffer.windowSeries(deviceId, ch.id, SampleBuffer.Quantity.Voltage, spanSec)
            val wi = buffer.windowSeries(deviceId, ch.id, SampleBuffer.Quantity.Current, spanSec)
            voltageSeries[ch.id] = ws
            currentSeries[ch.id] = wi
            for (b in ws.buckets) {
                if (!(b.timeSec < wStart) && !(b.timeSec > tEnd)) {
                    cv.add(b.min, b.max, b.sum, b.count)
                }
            }
            for (b in wi.buckets) {
                if (!(b.timeSec < wStart) && !(b.timeSec > tEnd)) {
                    ci.add(b.min, b.max, b.sum, b.count)
                }
            }
        } else {
            for (s in buffer.samples(deviceId, ch.id)) {
                if (s.timeSec < wStart || s.timeSec > tEnd) continue
                cv.add(s.voltage)
                ci.add(s.current)
            }
        }
        // An empty channel passes count 0, which `Acc.add` ignores, so its 0.0 placeholders never
        // reach the combined min and max.
        allV.add(if (cv.count > 0) cv.min else 0.0, if (cv.count > 0) cv.max else 0.0, cv.sum, cv.count)
        allI.add(if (ci.count > 0) ci.min else 0.0, if (ci.count > 0) ci.max else 0.0, ci.sum, ci.count)
        perChannelV += MonitorChannelStats(ch.id, cv.pp, cv.av, ci.pp, ci.av)
    }
    val meanV = if (allV.count > 0) allV.sum / allV.count else 0.0
    val meanI = if (allI.count > 0) allI.sum / allI.count else 0.0
    val div = divisionsY.coerceAtLeast(1).toDouble()
    val autoV = if (allV.count > 0) {
        // When centered, the range is twice the largest deviation from the mean; otherwise it is
        // the largest absolute value. For example, min 4.9, max 5.3 and mean 5.1 centered give 0.4
        // × 1.15 / 8 div = 0.0575 V/div.
        val half = if (centerOnMean) max(abs(allV.min - meanV), abs(allV.max - meanV)) * 2.0 else max(abs(allV.min), abs(allV.max))
        half * AUTO_HEADROOM / div
    } else null
    val autoI = if (allI.count > 0) {
        val half = if (centerOnMean) max(abs(allI.min - meanI), abs(allI.max - meanI)) * 2.0 else max(abs(allI.min), abs(allI.max))
        half * AUTO_HEADROOM / div
    } else null
    // A flat zero signal yields 0, which `takeIf` turns into null, the same as no data.
    return MonitorTick(
        perChannelV,
        measuredFrameRate(buffer, deviceId, channels),
        meanV,
        meanI,
        autoV?.takeIf { it > 0.0 },
        autoI?.takeIf { it > 0.0 },
        voltageSeries,
        currentSeries,
        buckets,
        spanSec,
        tEnd,
        allV.count > 0 || allI.count > 0,
    )
}

/**
 * Running min, max, sum and count of one quantity; pp and av stay null while nothing was added.
 */
private class Acc {
    /**
     * The infinite starting values let the first non-empty add replace both min and max.
     */
    var count = 0
    var min = Double.POSITIVE_INFINITY
    var max = Double.NEGATIVE_INFINITY
    var sum = 0.0

    fun add(v: Double) = add(v, v, v, 1)

    /** A count of 0 carries no samples, so its min and max placeholders are ignored. */
    fun add(min: Double, max: Double, sum: Double, count: Int) {
        if (count == 0) return
        if (min < this.min) this.min = min
        if (max > this.max) this.max = max
        this.sum += sum
        this.count += count
    }

    val pp: Double? get() = if (count > 0) max - min else null
    val av: Double? get() = if (count > 0) sum / count else null
}

/**
 * Frame rate = number of distinct sample ticks across the given channels within the last
 * [FRAME_RATE_WINDOW_SEC] before the newest sample.
 */
fun measuredFrameRate(buffer: SampleBuffer, deviceId: String, channels: List<Channel>): Int {
    // Samples from every channel are pooled, so ticks shared across channels count once; for
    // example, two channels with the same 30 ticks in the last second give 30. The window excludes
    // its lower edge.
    val all = ArrayList<Pair<Long, Double>>()
    var newest = Double.NEGATIVE_INFINITY
    for (ch in channels) {
        for (s in buffer.samples(deviceId, ch.id)) {
            all += s.tick to s.timeSec
            if (s.timeSec > newest) newest = s.timeSec
        }
    }
    if (all.isEmpty()) return 0
    return all.asSequence()
        .filter { (_, t) -> t > newest - FRAME_RATE_WINDOW_SEC }
        .map { it.first }
        .toSet()
        .size
}

/**
 * Returns [target] when it is a valid positive value outside the hysteresis band around
 * [adopted], otherwise keeps [adopted].
 */
internal fun autoAdopt(adopted: Double, target: Double): Double {
    // With adopted 1.0, a target of 1.25 keeps 1.0, while 1.3 is taken (the bound is inclusive);
    // 0.8 is kept because it is above 1/1.3 ≈ 0.769, while 0.7 is taken. An adopted value of 0
    // accepts any positive target.
    if (target.isInfinite() || target.isNaN() || target <= 0.0) return adopted
    return if (target >= adopted * AUTO_HYSTERESIS || target <= adopted / AUTO_HYSTERESIS) target
    else adopted
}
