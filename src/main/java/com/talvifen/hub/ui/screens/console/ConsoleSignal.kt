/*
 * Shows one channel's live signal: a title, freeze and clear controls, and voltage and current
 * wave lanes. The per-device, per-channel drawing state lives in an entry from ConsoleSignalStore.
 * An effect keyed on the sample buffer's version copies fresh waves into that entry, grows the
 * vertical scales and refreshes the stats at a slower rate. WaveLane then draws the entry's wave
 * across a 10-second window, and statsText formats the peak-to-peak and average figures.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.HubChartFrame
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope

import java.util.Locale

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ConsoleSignalSection(
    device: Device,
    channel: Channel,
    deviceId: String,
    samples: SampleBuffer,
    signalStore: ConsoleSignalStore,
    frozen: Boolean,
    onFrozenChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val colors = LocalHubColors.current
    val channelSampling = isChannelSampling(device, channel)
    val sampleVersion by samples.version.collectAsState()
    // The effect reads the latest frozen value through this holder, and frozen is also an effect
    // key, so toggling freeze restarts the effect.
    val frozenState = rememberUpdatedState(frozen)
    // The entry is looked up again only when the device, channel or store changes, so switching
    // channels picks up a different entry from the store.
    val entry = remember(deviceId, channel.id, signalStore) { signalStore.entry(deviceId, channel.id) }

    // Each run is a single short pass, not a loop. It reruns when the buffer version, the entry,
    // the freeze flag or the sampling state changes.
    LaunchedEffect(sampleVersion, entry, frozen, channelSampling) {
        // While the channel is frozen or not sampling, the entry keeps its last waves, scales and
        // stats unchanged.
        if (!channelSampling || frozenState.value) return@LaunchedEffect
        val now = System.currentTimeMillis()
        // Redraw at most about 30 times a second.
        if (entry.lastDrawAt != 0L && now - entry.lastDrawAt < 33L) return@LaunchedEffect
        // A zero lastDrawAt counts as never drawn. For example, after a draw at 1000 ms, a version
        // change at 1020 ms is skipped and one at 1033 ms draws. A skipped update is not retried
        // until the next version change.
        entry.lastDrawAt = now

        // The boolean picks voltage (true) or current (false), as the fields they are stored in
        // show. The 10.0 matches the 10-second window that WaveLane draws.
        val latestVoltage = samples.readWave(deviceId, channel.id, 10.0, true)
        val latestCurrent = samples.readWave(deviceId, channel.id, 10.0, false)
        entry.voltageWave = latestVoltage
        entry.currentWave = latestCurrent
        // Double the scale until the peak fits, up to a fixed cap.
        if (latestVoltage.peakAbs > entry.voltageScale && entry.voltageScale < 4096.0) {
            var voltageScale = entry.voltageScale
            // The scale only grows here. For example, a scale of 8 with a peak of 50 goes 16, 32,
            // 64. A scale of 2048 with a peak of 10000 stops at 4096, and the lane clips the
            // excess.
            while (latestVoltage.peakAbs > voltageScale && voltageScale < 4096.0) voltageScale *= 2.0
            entry.voltageScale = voltageScale
        }
        // Current follows the same doubling rule but caps at 1024.
        if (latestCurrent.peakAbs > entry.currentScale && entry.currentScale < 1024.0) {
            var currentScale = entry.currentScale
            while (latestCurrent.peakAbs > currentScale && currentScale < 1024.0) currentScale *= 2.0
            entry.currentScale = currentScale
        }

        // Stats change at most every 100 ms, so the text reads steadier than the trace. Between
        // updates the text can describe an older read than the wave shown.
        if (entry.lastStatsAt == 0L || now - entry.lastStatsAt >= 100L) {
            entry.lastStatsAt = now
            entry.voltageStats = latestVoltage
            entry.currentStats = latestCurrent
        }
    }

    // The stacked layout is used either for a compact window or when the caller passes compact.
    val stacked = LocalWindowEnvelope.current == WindowEnvelope.COMPACT || compact
    val controlHeight = consoleButtonHeight(compact).dp
    val contentPadding = consoleButtonContentPadding
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (stacked) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(consoleText("ChannelDetailPanel.k3038e49f"), Modifier.testTag("signal-title"), colors.text, fontSize = HubTokens.Font.sectionTitleSize.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The buttons wrap onto new lines when the width runs out, while the title stays
                // alone on its own line above them.
                FlowRow(
                    Modifier.fillMaxWidth().testTag("signal-actions"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    FreezeButton(frozen, channelSampling, onFrozenChange, controlHeight)
                    // Clear removes this channel's samples from the buffer and calls reset on the
                    // entry, so the lane and the stats are cleared together.
                    HubButton(consoleText("ChannelDetailPanel.k578bbcfa"), { samples.clear(deviceId, channel.id); entry.reset() }, Modifier.testTag("clear-history"), HubButtonVariant.Secondary, channelSampling, controlHeight, contentPadding)
                }
            }
        } else {
            Row(Modifier.fillMaxWidth().testTag("signal-actions"), verticalAlignment = Alignment.CenterVertically) {
                // In the wide layout the weighted title takes all the width the buttons leave
                // free.
                Text(consoleText("ChannelDetailPanel.k3038e49f"), Modifier.weight(1f).testTag("signal-title"), colors.text, fontSize = HubTokens.Font.sectionTitleSize.sp, fontWeight = FontWeight.SemiBold)
                FreezeButton(frozen, channelSampling, onFrozenChange, controlHeight)
                Spacer(Modifier.width(8.dp))
                HubButton(consoleText("ChannelDetailPanel.k578bbcfa"), { samples.clear(deviceId, channel.id); entry.reset() }, Modifier.testTag("clear-history"), HubButtonVariant.Secondary, channelSampling, controlHeight, contentPadding)
            }
        }
        // Both lanes read the entry's fields directly, so they show whatever the last effect run
        // stored.
        WaveLane(consoleText("ChannelDetailPanel.ka561a61e"), "V", colors.trace1, entry.voltageWave, entry.voltageStats, entry.voltageScale, "stats-voltage", "wave-voltage")
        WaveLane(consoleText("ChannelDetailPanel.kf1a6f056"), "A", colors.trace3, entry.currentWave, entry.currentStats, entry.currentScale, "stats-current", "wave-current")
    }
}

/**
 * Draws a toggle as a Surface with a checkbox role, and its state description announces the
 * current label. Clicking passes the negated flag up, and the caller owns the frozen value.
 */
@Composable
private fun FreezeButton(frozen: Boolean, enabled: Boolean, onFrozenChange: (Boolean) -> Unit, height: Dp) {
    val colors = LocalHubColors.current
    val shape = RoundedCornerShape(HubTokens.Radius.control.dp)
    val label = consoleText(if (frozen) "ChannelDetailPanel.k80e4a3f8" else "ChannelDetailPanel.k7dc027e0")
    val interactionSource = remember { MutableInteractionSource() }
    Surface(
        onClick = { onFrozenChange(!frozen) },
        modifier = Modifier
            .height(height)
            .testTag("freeze-button")
            .semantics {
                role = Role.Checkbox
                stateDescription = label
            },
        enabled = enabled,
        shape = shape,
        color = if (frozen) colors.accentSoft else Color.Transparent,
        border = BorderStroke(1.dp, if (frozen) colors.accent else colors.border),
        interactionSource = interactionSource,
    ) {
        // The vertical padding reuses the top value of consoleButtonContentPadding, the padding
        // also passed to the clear button.
        Box(Modifier.padding(horizontal = 12.dp, vertical = consoleButtonContentPadding.calculateTopPadding()), contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = when {
                    // The disabled colour takes priority over the frozen accent.
                    !enabled -> colors.textDisabled
                    frozen -> colors.accent
                    else -> colors.text
                },
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Plots one signal as a line across the last 10 seconds, with its stats text above it. The wave
 * supplies the points, stats supplies the text, and scale maps values to the lane height.
 */
@Composable
private fun WaveLane(
    label: String,
    unit: String,
    color: Color,
    wave: WaveData,
    stats: WaveData,
    scale: Double,
    statsTag: String,
    waveTag: String,
) {
    val colors = LocalHubColors.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = color, fontSize = HubTokens.Font.bodySize.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text(
                text = statsText(stats, unit),
                modifier = Modifier.testTag(statsTag),
                color = colors.textSecondary,
                fontSize = HubTokens.Font.bodySize.sp,
            )
        }
        HubChartFrame(
            10,
            4,
            modifier = Modifier
                .fillMaxWidth()
                .height(HubTokens.Console.waveLaneHeight.dp)
                .testTag(waveTag),
        ) {
            // A line needs at least two points, so shorter waves leave the frame empty.
            if (wave.values.size < 2) return@HubChartFrame

            // The lane shows the last 10 seconds up to the newest sample.
            val windowStart = wave.latestSec - 10.0
            val path = Path()
            // Times and values are read at the same index, so the two lists must have equal
            // length.
            wave.times.forEachIndexed { index, time ->
                val xRatio = ((time - windowStart) / 10.0).coerceIn(0.0, 1.0)
                // Values are clamped to the range 0 to 1, so negatives sit on the bottom edge and
                // values above scale sit on the top edge. For example, 3 with a scale of 8 gives
                // 0.375, drawn 62.5% of the height down.
                val yRatio = (wave.values[index] / scale).coerceIn(0.0, 1.0)
                val x = (xRatio * size.width).toFloat()
                val y = ((1.0 - yRatio) * size.height).toFloat()
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, color = color, style = Stroke(width = 1.dp.toPx()))
            // The vertical line at the right edge marks the newest sample's time.
            drawLine(color, Offset(size.width, 0f), Offset(size.width, size.height), strokeWidth = 1.dp.toPx())
        }
    }
}

@Composable
private fun statsText(stats: WaveData, unit: String): String {
    // A missing peak-to-peak or average shows the placeholder text instead of numbers.
    val pp = stats.pp ?: return consoleText("ChannelDetailPanel.k3d6b9a89")
    val mean = stats.avg ?: return consoleText("ChannelDetailPanel.k3d6b9a89")
    // Locale.US keeps a dot as the decimal mark whatever the device locale. For example, pp 1.5
    // and avg 0.25 in V give "pp 1.500 V · avg 0.250 V".
    return String.format(Locale.US, "pp %.3f %s · avg %.3f %s", pp, unit, mean, unit)
}
