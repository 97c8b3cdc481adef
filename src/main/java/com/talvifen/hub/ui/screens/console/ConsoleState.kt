/*
 * Turns tag-database and device-manager change events into integer counters, and re-reads the
 * device list, the selected device and its channels whenever those counters move. Bursts of tag
 * changes are coalesced, so channel reads are throttled to about one per READOUT_THROTTLE_MS. The
 * pure helpers decide whether a channel is sampling and what status it shows, format readings,
 * size buttons from window class and font scale, and cut a trailing time window out of a sample
 * buffer with its span and mean.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.ceil

val frozenIdsSaver: Saver<Set<String>, ArrayList<String>> = Saver(
    save = { ArrayList(it) },
    restore = { it.toSet() },
)

val consoleButtonContentPadding: PaddingValues = PaddingValues(
    horizontal = HubTokens.SpaceSemantic.windowContentMargin.dp,
    vertical = HubTokens.SpaceSemantic.betweenSameGroup.dp / 2,
)

private const val READOUT_THROTTLE_MS = 100L

@Composable
internal fun rememberConsoleData(
    tags: TagDatabase,
    devices: DeviceManager,
    deviceId: String,
): ConsoleData {
    // The counters are remembered per input, so a new device id or manager starts them again from
    // zero.
    val deviceDirty = remember(devices, deviceId) { mutableIntStateOf(0) }
    val channelDirty = remember(tags, deviceId) { mutableIntStateOf(0) }
    LaunchedEffect(tags, devices, deviceId) {
        launch { tags.deviceOnlineChanged.collect { channelDirty.intValue++ } }
        launch { tags.defaultsChanged.collect { channelDirty.intValue++ } }
        launch { devices.deviceChanged.collect { deviceDirty.intValue++ } }
        launch { devices.deviceListChanged.collect { deviceDirty.intValue++ } }
        // Throttle: the first tag change bumps the counter at once, then every 100 ms the loop
        // bumps again only if more changes arrived. A burst of 30 changes inside 100 ms therefore
        // causes two channel reloads, not thirty.
        launch {
            var pending = false
            var scheduled = false
            tags.tagChanged.collect {
                pending = true
                if (!scheduled) {
                    scheduled = true
                    launch {
                        while (pending) {
                            pending = false
                            channelDirty.intValue++
                            delay(READOUT_THROTTLE_MS)
                        }
                        // Clearing the flag after the loop ends lets the next change start a fresh
                        // loop.
                        scheduled = false
                    }
                }
            }
        }
    }
    // These values are keyed on the counter values, so each increment forces a fresh read from the
    // manager or database.
    val devs = remember(deviceDirty.intValue, devices) { devices.devices() }
    val dev = remember(deviceDirty.intValue, devices, deviceId) { devices.deviceById(deviceId) }
    val chs = remember(channelDirty.intValue, tags, deviceId) { tags.channels(deviceId) }
    return ConsoleData(dev, chs, devs)
}

fun isChannelSampling(device: Device?, channel: Channel?): Boolean =
    device != null && channel != null && device.online && channel.online && channel.supportsMeasurement

fun isChannelMeasurable(dev: Device?, ch: Channel?): Boolean =
    isChannelSampling(dev, ch) && ch?.powerOn == true

/**
 * A missing channel, an offline device or an offline channel all count as Offline. Only an online
 * channel reaches the powerOn choice between Powered and Off.
 */
fun channelStatus(deviceOnline: Boolean, ch: Channel?): ChannelStatus = when {
    ch == null || !deviceOnline -> ChannelStatus.Offline
    !ch.online -> ChannelStatus.Offline
    ch.powerOn -> ChannelStatus.Powered
    else -> ChannelStatus.Off
}

fun formatVolts(v: Double): String = String.format(Locale.US, "%.3f V", v)
fun formatAmps(i: Double): String = String.format(Locale.US, "%.3f A", i)
fun formatWatts(p: Double): String = String.format(Locale.US, "%.3f W", p)
fun formatEnergy(mah: Double): String = String.format(Locale.US, "%.2f mAh", mah)

/** Compact button height in dp: token height, or a text-based height when the font scale exceeds 1. */
fun compactButtonHeightDp(fontScale: Float): Float {
    val base = HubTokens.Control.buttonHeight
    // The height is the text line height (body size × line-height ratio × font scale) plus 16 dp,
    // rounded up.
    val contentFloor = (HubTokens.Font.bodySize * HubTokens.Font.lineHeightRatio * fontScale + 16f)
    return if (fontScale > 1f) ceil(contentFloor).toFloat() else base.toFloat()
}

/** Console button height: token height on wide windows, font-scaled compact height on compact windows or when requested. */
@Composable
fun consoleButtonHeight(compact: Boolean = false): Float {
    val density = LocalDensity.current
    val windowEnvelope = LocalWindowEnvelope.current
    // The compact height is used when the window is compact or when the caller asks for it.
    return if (windowEnvelope != WindowEnvelope.COMPACT && !compact) {
        HubTokens.Control.buttonHeight.toFloat()
    } else {
        compactButtonHeightDp(density.fontScale)
    }
}

/** %.4g-equivalent for readout cells (4 significant digits, trimmed). */
fun formatSignificant(v: Double): String {
    val s = String.format(Locale.US, "%.4g", v)
    // Trailing zeros are trimmed only in fixed notation, so 1.500 becomes "1.5" and 2.000 becomes
    // "2". Exponent forms are kept whole, because trimming "1.200e+10" would cut digits from the
    // exponent.
    if (s.contains('.') && !s.contains('e') && !s.contains('E')) {
        return s.trimEnd('0').trimEnd('.')
    }
    return s
}

internal fun SampleBuffer.readWave(deviceId: String, channelId: String, windowSec: Double, voltage: Boolean): WaveData {
    val buf = samples(deviceId, channelId)
    if (buf.isEmpty()) return WaveData.Empty
    val last = buf.last()
    val cutoff = last.timeSec - windowSec
    // Example: samples at 0, 1, 2 and 3 s with a 1.5 s window give a cutoff of 1.5, so start is 2
    // and the window holds the samples at 2 s and 3 s. No match maps to the buffer size, which
    // returns Empty.
    val start = buf.indexOfFirst { it.timeSec >= cutoff }.let { if (it < 0) buf.size else it }
    if (start >= buf.size) return WaveData.Empty
    val win = buf.subList(start, buf.size)
    val xs = ArrayList<Double>(win.size)
    val ys = ArrayList<Double>(win.size)
    var mn = Double.MAX_VALUE
    var mx = -Double.MAX_VALUE
    var sum = 0.0
    for (s in win) {
        val v = if (voltage) s.voltage else s.current
        xs.add(s.timeSec); ys.add(v); if (v < mn) mn = v; if (v > mx) mx = v; sum += v
    }
    // The span is null only if mn and mx were never updated, for example when every value is NaN.
    // The mean divides by ys.size, which is at least 1 here.
    return WaveData(xs, ys, last.timeSec, if (mx >= mn) mx - mn else null, sum / ys.size)
}
