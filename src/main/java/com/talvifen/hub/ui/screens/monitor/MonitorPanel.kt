/*
 * Draws one quantity's monitor panel. A header holds the title, one legend toggle per channel, an
 * auto-range button and a two-option reference selector, and a box below it hosts the caller's
 * waveform. Every control reads from and writes back to the shared MonitorUiState, and quantityTag
 * picks between its voltage and current auto flags and suffixes each test tag. The stacked flag
 * swaps the single fixed-height header Row for a FlowRow that can wrap, and portrait decides
 * whether the waveform gets a fixed height or fills the column's leftover space.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.core.Channel
import com.talvifen.hub.ui.components.HubSegmented
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/** Panel completo de una cantidad; en modo apilado las leyendas pueden desbordar en varias filas. */
@Composable
fun MonitorPanel(
    title: String,
    quantityTag: String,
    channels: List<Channel>,
    state: MonitorUiState,
    colors: List<Color>,
    portrait: Boolean,
    stacked: Boolean,
    modifier: Modifier = Modifier,
    waveform: @Composable () -> Unit
) {
    val hubColors = LocalHubColors.current
    // Only the exact tag "voltage" reads autoVoltage; any other tag, such as "current", reads
    // autoCurrent.
    val auto = if (quantityTag == "voltage") state.autoVoltage else state.autoCurrent
    // The header pieces are held as composable lambdas so both layout branches below can place the
    // same content without repeating it.
    val autoButton: @Composable () -> Unit = {
        AutoRangeButton(auto, "auto-$quantityTag") {
            // This click only ever enables auto mode for the matching quantity; nothing in this
            // lambda turns it off.
            if (quantityTag == "voltage") state.enableAutoVoltage() else state.enableAutoCurrent()
        }
    }
    // Each pair links a Boolean value to its label; the highlighted option is state.centerOnMean,
    // and a tap passes the chosen Boolean to state.selectReference.
    val segmented: @Composable () -> Unit = {
        HubSegmented(
            listOf(
                true to monitorText("MonitorPanel.kcff42062"),
                false to monitorText("MonitorPanel.k1f070043")
            ),
            state.centerOnMean,
            Modifier.testTag("reference-$quantityTag"),
            state::selectReference
        )
    }
    val legends: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Colors cycle by index modulo the palette size, so with three colors the fourth
            // channel (index 3) reuses colors[0]; colors must be non-empty whenever channels is,
            // since index % 0 throws.
            channels.forEachIndexed { index, channel ->
                MonitorLegendToggle(
                    channel = channel,
                    color = colors[index % colors.size],
                    selected = state.isVisible(channel.id),
                    quantityTag = quantityTag,
                    onClick = { state.toggleChannel(channel.id) }
                )
            }
        }
    }
    Column(
        modifier = modifier.testTag("monitor-panel-$quantityTag"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (stacked) {
            // FlowRow moves items onto further lines when the width runs out; heightIn keeps at
            // least one button height, and the vertical spacing separates wrapped lines.
            FlowRow(
                Modifier.fillMaxWidth().heightIn(min = HubDimens.buttonHeight),
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
                verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.insideControlY.dp)
            ) {
                // Boxing the title at button height keeps it vertically aligned with the legends
                // and buttons on the first flow line.
                Box(Modifier.height(HubDimens.buttonHeight), contentAlignment = Alignment.Center) {
                    Text(title, color = hubColors.text, fontSize = HubTokens.Font.sectionTitleSize.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
                }
                legends()
                // Grouping the auto button and the selector in one Row makes them wrap together as
                // a single item.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    autoButton()
                    segmented()
                }
            }
        } else {
            // Unlike the FlowRow, this fixed-height Row never wraps, so all header items must fit
            // on one line.
            Row(
                modifier = Modifier.fillMaxWidth().height(HubDimens.buttonHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(title, color = hubColors.text, fontSize = HubTokens.Font.sectionTitleSize.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
                Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
                legends()
                // The weighted spacer takes all free width, pushing the auto button and the
                // selector to the right edge.
                Spacer(Modifier.weight(1f))
                autoButton()
                Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
                segmented()
            }
        }
        Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        // In portrait the waveform gets a fixed height; otherwise weight(1f) gives it the column's
        // leftover height, but never less than the landscape minimum.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (portrait) Modifier.height(HubTokens.Monitor.waveHeightPortrait.dp)
                    else Modifier.weight(1f).heightIn(min = HubTokens.Monitor.waveMinHeightLandscape.dp)
                ),
            contentAlignment = Alignment.TopStart
        ) {
            waveform()
        }
    }
}

/**
 * Builds one clickable legend entry: a colored swatch plus the channel name, reporting its
 * visibility as selection state.
 */
@Composable
private fun MonitorLegendToggle(
    channel: Channel,
    color: Color,
    selected: Boolean,
    quantityTag: String,
    onClick: () -> Unit
) {
    val hubColors = LocalHubColors.current
    // One of two text keys is chosen by selected, and the channel's display name is inserted into
    // it.
    val description = monitorArgs(monitorText(if (selected) "MonitorPanel.ke70b5299" else "MonitorPanel.kfcfcbc69"), channel.displayName())
    val legendModifier = Modifier
        .height(HubDimens.buttonHeight)
        .testTag("legend-$quantityTag-${channel.id}")
        .clickable(onClick = onClick)
    // Keying remember on selected and description rebuilds the semantics lambda only when one of
    // them changes.
    val onSemantics: (SemanticsPropertyReceiver) -> Unit = remember(selected, description) {
        {
            it.contentDescription = description
            it.selected = selected
        }
    }
    // mergeDescendants folds the swatch and the name into one accessibility node that carries the
    // description and the selected flag.
    Row(
        modifier = legendModifier.semantics(mergeDescendants = true, properties = onSemantics),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.insideControlY.dp)
    ) {
        // Hidden channels keep the outline but show a faded swatch.
        val fill = if (selected) color else color.copy(alpha = 0.38f)
        // With the faded fill at 0.38 alpha, a hidden channel's swatch shows mostly the
        // background, while the 1 dp border keeps the full color.
        Box(
            modifier = Modifier
                .size(HubTokens.Monitor.legendSwatch.dp)
                .background(fill, RoundedCornerShape(HubTokens.Radius.control.dp))
                .border(1.dp, color, RoundedCornerShape(HubTokens.Radius.control.dp))
        )
        Text(
            text = channel.displayName(),
            color = hubColors.text,
            fontSize = HubTokens.Font.captionSize.sp,
            fontWeight = FontWeight.Normal,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Builds the auto-range toggle; auto true gives an accentSoft fill with accent border and text,
 * and false gives the surface fill, border color and normal text.
 */
@Composable
private fun AutoRangeButton(auto: Boolean, tag: String, onClick: () -> Unit) {
    val hubColors = LocalHubColors.current
    val modifier = Modifier.height(HubDimens.buttonHeight).testTag(tag)
    // The button's selected semantics mirror auto, so tests and accessibility services can read
    // its state.
    val onSemantics: (SemanticsPropertyReceiver) -> Unit = remember(auto) {
        { it.selected = auto }
    }
    Surface(
        onClick = onClick,
        modifier = modifier.semantics(mergeDescendants = true, properties = onSemantics),
        shape = RoundedCornerShape(HubTokens.Radius.control.dp),
        color = if (auto) hubColors.accentSoft else hubColors.surface,
        border = BorderStroke(1.dp, if (auto) hubColors.accent else hubColors.border)
    ) {
        Box(
            modifier = Modifier.padding(horizontal = HubTokens.SpaceSemantic.insideControlX.dp),
            contentAlignment = Alignment.Center
        ) {
            // The font size is taken from index 2 of sizeScale, so that scale must hold at least
            // three entries.
            Text(
                text = monitorText("MonitorPanel.k2484f5fd"),
                color = if (auto) hubColors.accent else hubColors.text,
                fontSize = HubTokens.Font.sizeScale[2].sp,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}
