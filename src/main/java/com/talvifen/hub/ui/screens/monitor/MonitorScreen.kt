/*
 * Shows a live monitor page for one device. It builds the device and channel data and the UI
 * state, then runs a loop every 250 ms. Each pass computes a MonitorTick from the SampleBuffer and
 * stores it in Compose state, where the voltage and current waveforms and the stats table read it.
 * The same loop watches buffer.version to get the rate shown in the header, and copies the voltage
 * and current targets into the UI state. The layout has three forms: an empty state when nothing
 * can be measured, a scrolling stack on windows that are not expanded, and two panels that share
 * the height, with stats below, on expanded windows.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.ui.components.HubScrollEdgeFade
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun MonitorScreen(
    tags: TagDatabase,
    devices: DeviceManager,
    buffer: SampleBuffer,
    deviceId: String
) {
    val colors = LocalHubColors.current
    val data = rememberMonitorData(tags, devices, deviceId)
    val state = rememberMonitorUiState(deviceId)
    val narrow = LocalWindowEnvelope.current != WindowEnvelope.EXPANDED
    val compact = LocalWindowEnvelope.current == WindowEnvelope.COMPACT
    val scrollState = rememberScrollState()
    // Converts the token from dp to pixels at the current density, so the time span and the
    // vertical division count scale with the screen. For example, a 50 dp token at density 2 gives
    // 100 px per division.
    val pxPerDiv = with(LocalDensity.current) { HubTokens.Monitor.pxPerDiv.dp.toPx() }

    // Keyed by deviceId, so switching device drops the last tick and the old device's traces and
    // stats never appear under the new one.
    val tickState = remember(deviceId) {
        mutableStateOf(MonitorTick())
    }
    // Seeded with the current buffer version, so the first pass of the loop sees no change and
    // does not count as a fresh arrival.
    val lastSampleVersion = remember(deviceId) {
        mutableLongStateOf(buffer.version.value.toLong())
    }
    // Starts at creation time, so the idle time is near zero at first and the header shows the
    // tick's rate instead of 0 right away.
    val lastSampleAtNanos = remember(deviceId) {
        mutableLongStateOf(System.nanoTime())
    }
    // Held apart from the tick so the loop can force the header rate to 0 on its own.
    val statusHz = remember(deviceId) {
        mutableIntStateOf(0)
    }

    // A null device counts as offline and not measuring. Measuring also needs at least one
    // channel.
    val online = data.device?.online == true
    val measuring = (data.device?.supportsMeasurement == true) && data.channels.isNotEmpty()

    // A change to any key cancels the running loop and starts a new one with firstTick true again.
    // autoVoltage and autoCurrent are not keys, but the loop reads them on every pass, so toggling
    // them takes effect on the next pass without a restart.
    LaunchedEffect(
        deviceId,
        data.channels,
        data.device?.online,
        measuring,
        state.plotWidthPx,
        state.chartHeightPx,
        state.effectiveTimePerDiv(),
        state.lookbackSec,
        state.hiddenChannelIds,
        state.centerOnMean
    ) {
        var firstTick = true
        while (isActive) {
            // Recomputed on every pass from the current plot width and time per division, so a
            // resize changes the span on the next tick.
            val span = monitorSpanSec(state.plotWidthPx, pxPerDiv, state.effectiveTimePerDiv())
            val divisionsY = monitorDivisionsY(state.chartHeightPx, pxPerDiv)
            // When not measuring, an empty MonitorTick is still published every 250 ms, which
            // clears the waveforms and stats.
            val nextTick = if (measuring) {
                computeMonitorTick(
                    buffer = buffer,
                    deviceId = deviceId,
                    channels = data.channels,
                    hiddenChannelIds = state.hiddenChannelIds,
                    spanSec = span,
                    lookbackSec = state.lookbackSec,
                    divisionsY = divisionsY,
                    centerOnMean = state.centerOnMean
                )
            } else {
                MonitorTick()
            }
            tickState.value = nextTick

            // One timestamp serves both the version check and the idle measurement, so they agree
            // on the same instant.
            val nowNs = System.nanoTime()
            val currentVersion = buffer.version.value.toLong()
            if (currentVersion != lastSampleVersion.longValue) {
                lastSampleVersion.longValue = currentVersion
                lastSampleAtNanos.longValue = nowNs
            }
            // Report 0 Hz once no new samples have arrived for more than a second
            val idleNs = nowNs - lastSampleAtNanos.longValue
            // The comparison is strict. Exactly 1_000_000_000 ns of idle still shows frameRateHz,
            // while 1.2 s of idle shows 0.
            statusHz.intValue = if (idleNs > 1_000_000_000L) 0 else nextTick.frameRateHz

            // The first tick takes the target as is; later ticks adopt it gradually
            nextTick.targetVoltage?.let { target ->
                state.targetVoltage = target
                // The raw target is always stored. The adopted value changes only while auto mode
                // is on, and a null target leaves both fields alone.
                if (state.autoVoltage) {
                    val v = if (firstTick) target else autoAdopt(state.adoptedVoltage, target)
                    state.adoptedVoltage = v
                }
            }
            // Follows the same rules as voltage: the target is always stored, the adopted value
            // changes only in auto mode, and the first pass takes the target directly.
            nextTick.targetCurrent?.let { target ->
                state.targetCurrent = target
                if (state.autoCurrent) {
                    val i = if (firstTick) target else autoAdopt(state.adoptedCurrent, target)
                    state.adoptedCurrent = i
                }
            }
            // Cleared after the first pass, so only the first iteration after a restart skips
            // autoAdopt.
            firstTick = false
            // At 250 ms per pass the loop runs about four times a second. Cancellation takes
            // effect at this suspension point.
            delay(250)
        }
    }

    val visibleChannels = data.channels.filter { ch -> state.isVisible(ch.id) }
    val traces = colors.traces
    // Colors are assigned by position among all channels, not just visible ones, so hiding a
    // channel does not recolor the others. With channels A, B, C and four trace colors, C keeps
    // index 2 when B is hidden. A fifth channel wraps around to index 0.
    val colorById = data.channels.mapIndexed { i, ch ->
        ch.id to traces[i % traces.size]
    }.toMap()
    // Pairs each visible channel with its fixed color for both waveform charts.
    val seriesForChart = visibleChannels.mapNotNull { ch ->
        val color = colorById[ch.id] ?: return@mapNotNull null
        MonitorSeries(channel = ch, color = color)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(HubTokens.SpaceSemantic.windowContentMargin.dp)
            .testTag("monitor-page")
    ) {
        // The header receives the rate computed in the loop, not the raw frameRateHz, so it drops
        // to 0 when samples stop arriving.
        MonitorHeader(
            state = state,
            fitsWidth = !narrow,
            isLive = online,
            count = statusHz.intValue,
            stacked = compact
        )
        Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenGroups.dp))

        // Ends the Column content early. On wide windows the empty state is weighted so it fills
        // the remaining height.
        if (!measuring) {
            val emptyModifier = if (narrow) {
                Modifier.fillMaxWidth()
            } else {
                Modifier.fillMaxWidth().weight(1f)
            }
            MonitorEmptyState(
                devices = devices,
                modifier = emptyModifier
            )
            return@Column
        }

        // On narrow windows the two panels and the stats sit in one vertical scroll, and a Box
        // lets the edge fade overlay that scroll.
        if (narrow) {
            // Compact windows use the smaller gap between panels.
            val panelGap = if (compact) {
                HubTokens.SpaceSemantic.betweenSameGroup
            } else {
                HubTokens.SpaceSemantic.betweenGroups
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .testTag("monitor-scroll")
                ) {
                    // Both panels get the same channels, traces and state and differ only in
                    // title, quantity tag and waveform quantity.
                    MonitorPanel(
                        title = monitorText("MonitorPage.ka561a61e"),
                        quantityTag = "voltage",
                        channels = data.channels,
                        state = state,
                        colors = traces,
                        portrait = true,
                        stacked = compact,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        MonitorWaveform(
                            buffer = buffer,
                            deviceId = deviceId,
                            quantity = SampleBuffer.Quantity.Voltage,
                            series = seriesForChart,
                            state = state,
                            tick = tickState.value,
                            modifier = Modifier.testTag("waveform-voltage")
                        )
                    }
                    Spacer(Modifier.height(panelGap.dp))
                    MonitorPanel(
                        title = monitorText("MonitorPage.kf1a6f056"),
                        quantityTag = "current",
                        channels = data.channels,
                        state = state,
                        colors = traces,
                        portrait = true,
                        stacked = compact,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        MonitorWaveform(
                            buffer = buffer,
                            deviceId = deviceId,
                            quantity = SampleBuffer.Quantity.Current,
                            series = seriesForChart,
                            state = state,
                            tick = tickState.value,
                            modifier = Modifier.testTag("waveform-current")
                        )
                    }
                    Spacer(Modifier.height(panelGap.dp))
                    // Here the stats are inside the scroll, so on narrow windows they scroll along
                    // with the panels.
                    MonitorStats(
                        channels = visibleChannels,
                        stats = tickState.value.stats,
                        colors = colorById
                    )
                }
                // Drawn after the Column in the same Box, so it sits on top of it. Each edge fades
                // only while the scroll can still move in that direction.
                HubScrollEdgeFade(
                    hasStart = scrollState.canScrollBackward,
                    hasEnd = scrollState.canScrollForward,
                    horizontal = false,
                    color = colors.background,
                    startTag = "monitor-scroll-fade-top",
                    endTag = "monitor-scroll-fade",
                    modifier = Modifier.fillMaxSize()
                )
            }
            // Stops here, so the wide layout below never renders on narrow windows.
            return@Column
        }

        // Both panels use weight 1f and split the height equally, but never shrink below
        // panelMinHeight.
        Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
            MonitorPanel(
                title = monitorText("MonitorPage.ka561a61e"),
                quantityTag = "voltage",
                channels = data.channels,
                state = state,
                colors = traces,
                portrait = false,
                stacked = compact,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .heightIn(min = HubTokens.Monitor.panelMinHeight.dp)
            ) {
                MonitorWaveform(
                    buffer = buffer,
                    deviceId = deviceId,
                    quantity = SampleBuffer.Quantity.Voltage,
                    series = seriesForChart,
                    state = state,
                    tick = tickState.value,
                    modifier = Modifier.testTag("waveform-voltage")
                )
            }
            Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenGroups.dp))
            MonitorPanel(
                title = monitorText("MonitorPage.kf1a6f056"),
                quantityTag = "current",
                channels = data.channels,
                state = state,
                colors = traces,
                portrait = false,
                stacked = compact,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .heightIn(min = HubTokens.Monitor.panelMinHeight.dp)
            ) {
                MonitorWaveform(
                    buffer = buffer,
                    deviceId = deviceId,
                    quantity = SampleBuffer.Quantity.Current,
                    series = seriesForChart,
                    state = state,
                    tick = tickState.value,
                    modifier = Modifier.testTag("waveform-current")
                )
            }
        }

        Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenGroups.dp))
        // The stats stay outside the panel column and always show below both charts, using the
        // stats from the same tick as the waveforms.
        MonitorStats(
            channels = visibleChannels,
            stats = tickState.value.stats,
            colors = colorById
        )
    }
}
