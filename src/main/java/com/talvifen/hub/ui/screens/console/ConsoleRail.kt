/*
 * Renders the console's statistics summary and channel list from one Device and its Channel list.
 * consoleSummaryTexts folds the channels into total power, total current and meter range strings,
 * which the wide ConsoleBusSummary and the compact ConsoleBusSummaryInline lay out in different
 * shapes. Each channel is drawn either as a ConsoleChannelRow in the scrolling ConsoleRail or as a
 * ChannelGridCard in the two-column ConsoleChannelGrid. Both derive status text, dot colour and
 * metric strings the same way and report a click only as the channel id through onSelect. No
 * selection state is held here: callers pass selectedChannelId back in, so the highlight moves
 * only when they recompose with a new id.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

import java.util.Locale

/** 摘要行与通道指标共用的行高。 */
private val rowLineHeight = HubTokens.Font.bodySize.sp * 1.25f

/**
 * 控制台统计摘要三项文案（总功率 / 总电流 / 电表量程）。宽版 [ConsoleBusSummary] 与
 * 紧凑版 [ConsoleBusSummaryInline] 共享同一计算。[device] 离线或为空时功率与电流返回占位文案；
 * [device] 为空或无量程时量程返回占位文案。
 */
@Composable
internal fun consoleSummaryTexts(device: Device?, channels: List<Channel>): ConsoleSummaryTexts {
    // A null device counts as offline, so totals stay at 0.0 and both texts fall back to
    // placeholders.
    val online = device?.online == true
    var totalPower = 0.0
    var totalCurrent = 0.0
    if (online) {
        // Only channels that are online, powered and measurable are summed. For example, one
        // channel at 5.0 W plus one at 3.0 W with powerOn false gives a total of 5.0 W.
        channels.forEach { channel ->
            if (channel.online && channel.powerOn && channel.supportsMeasurement) {
                totalPower += channel.measurement.power
                totalCurrent += channel.measurement.current
            }
        }
    }
    // The zero totals are never shown when offline, because each text picks the placeholder
    // instead of formatting 0.0.
    val powerText = if (online) formatWatts(totalPower) else consoleText("ConsolePage.k59bb5954")
    val currentText = if (online) formatAmps(totalCurrent) else consoleText("ConsolePage.ke1fec872")

    // The range is built even for an offline device, so it can still show the meter's limits while
    // power and current show placeholders.
    val rangeText = device?.let {
        val parts = buildList {
            // A range of exactly 0.0 means the limit is left out. With voltageRange 30.0 and
            // currentRange 0.0 only one part is added, and no " / " separator appears.
            if (it.voltageRange != 0.0) {
                add(consoleArgs(consoleText("ConsolePage.k75758ce5"), formatSignificant(it.voltageRange)))
            }
            if (it.currentRange != 0.0) {
                add(consoleArgs(consoleText("ConsolePage.kf6cf33c0"), formatSignificant(it.currentRange)))
            }
        }
        // When both ranges are 0.0 the list is empty, and the same placeholder used for a null
        // device is returned.
        parts.joinToString(" / ").ifEmpty { consoleText("ConsolePage.k1b93795b") }
    } ?: consoleText("ConsolePage.k1b93795b")

    return ConsoleSummaryTexts(powerText, currentText, rangeText)
}

/**
 * 控制台统计摘要：标题加功率、电流、量程三行。供宽版右栏 [ConsoleRail] 显示；
 * 紧凑版用 [ConsoleBusSummaryInline]。
 */
@Composable
fun ConsoleBusSummary(
    device: Device?,
    channels: List<Channel>,
    modifier: Modifier = Modifier,
) {
    // This composable is recomposed whenever device or channels change, because the summary is
    // recomputed on every call rather than remembered.
    val colors = LocalHubColors.current
    val texts = consoleSummaryTexts(device, channels)

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            consoleText("ConsolePage.k836b655d"),
            color = colors.text,
            fontSize = HubTokens.Font.sectionTitleSize.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = HubTokens.Font.sectionTitleSize.sp * 1.25f,
        )
        // The test tags match those in ConsoleBusSummaryInline, so tests can find the values in
        // either layout.
        SummaryRow(consoleText("ConsolePage.kf24a9287"), texts.power, "summary-power")
        SummaryRow(consoleText("ConsolePage.k549d5dc5"), texts.current, "summary-current")
        SummaryRow(consoleText("ConsolePage.k1d6ab801"), texts.range, "summary-range")
    }
}

/**
 * Lays out a label and a value on one row. The label takes all the free width through weight(1f),
 * which pushes the value to the right edge; the value uses the larger section-title size.
 */
@Composable
private fun SummaryRow(label: String, value: String, testTag: String) {
    val colors = LocalHubColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.textSecondary,
            fontSize = HubTokens.Font.bodySize.sp,
            lineHeight = rowLineHeight,
        )
        Text(
            text = value,
            modifier = Modifier.testTag(testTag),
            color = colors.text,
            fontSize = HubTokens.Font.sectionTitleSize.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = rowLineHeight,
        )
    }
}

/**
 * 控制台紧凑版摘要：功率、电流与量程横排为三个小格，每格为标签加数值，
 * 单行显示，过长时用省略号截断。
 */
@Composable
fun ConsoleBusSummaryInline(
    device: Device?,
    channels: List<Channel>,
    modifier: Modifier = Modifier,
) {
    // Shares its computation with the wide summary, so both layouts always show the same three
    // strings.
    val texts = consoleSummaryTexts(device, channels)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenGroups.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row has no weights, so each cell takes only the width of its content. Long values
        // are cut short by the single-line ellipsis inside each cell.
        InlineSummaryItem(consoleText("ConsolePage.kf24a9287"), texts.power, "summary-power")
        InlineSummaryItem(consoleText("ConsolePage.k549d5dc5"), texts.current, "summary-current")
        InlineSummaryItem(consoleText("ConsolePage.k1d6ab801"), texts.range, "summary-range")
    }
}

/**
 * Stacks a caption-sized label over a body-sized value. Both lines use lineHeightRatio, unlike the
 * 1.25 ratio used elsewhere in this file.
 */
@Composable
private fun InlineSummaryItem(label: String, value: String, testTag: String) {
    val colors = LocalHubColors.current
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = label,
            color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
            lineHeight = HubTokens.Font.captionSize.sp * HubTokens.Font.lineHeightRatio,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = value,
            modifier = Modifier.testTag(testTag),
            color = colors.text,
            fontSize = HubTokens.Font.bodySize.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = HubTokens.Font.bodySize.sp * HubTokens.Font.lineHeightRatio,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws one channel as a full-width clickable row. It has a status dot, the name, a status word,
 * and two metric lines (V/A, then W/E). Focus, hover and press change its look through a shared
 * interaction source, and a click calls onClick with no argument.
 */
@Composable
fun ConsoleChannelRow(
    device: Device?,
    channel: Channel,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    // The interaction source is remembered so that its state survives recomposition. The same
    // instance is passed to clickable below; without that, the three collected states would never
    // change.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val shape = RoundedCornerShape(HubTokens.Radius.control.dp)
    // Order sets priority. A pressed row shows the selection colour even when selected, and hover
    // only shows on rows that are neither pressed nor selected.
    val background = when {
        isPressed -> colors.selection
        selected -> colors.accentSoft
        isHovered -> colors.surfaceSunken
        else -> Color.Transparent
    }
    // A row's availability can differ from its status. When it is false, every metric shows a
    // placeholder in the disabled colour, and the mAh suffix is hidden.
    val rowAvailable = isChannelMeasurable(device, channel)
    val status = channelStatus(device?.online == true, channel)
    // Status, text and colours map one to one. The when blocks have no else branch, so a new
    // ChannelStatus value makes them fail to compile until it is handled.
    val statusText = when (status) {
        ChannelStatus.Powered -> consoleText("ChannelRow.k7d7eabc3")
        ChannelStatus.Off -> consoleText("ChannelRow.k3ed4150b")
        ChannelStatus.Offline -> consoleText("ConsolePage.k211357d2")
    }
    val statusColor = when (status) {
        ChannelStatus.Powered -> colors.successText
        ChannelStatus.Off -> colors.textSecondary
        ChannelStatus.Offline -> colors.errorText
    }
    val dotColor = when (status) {
        ChannelStatus.Powered -> colors.success
        ChannelStatus.Off -> colors.textDisabled
        ChannelStatus.Offline -> colors.error
    }
    val nameWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
    // Only a selected row gets an explicit description; otherwise accessibility relies on the
    // row's own text.
    val rowDescription = if (selected) consoleText("ChannelRow.k1f7a35d8") else null
    // Material components inside this scope are not padded out to the minimum touch target size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
    // Clip comes before background and clickable, so both the fill and the ripple stay inside the
    // rounded shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = HubTokens.Console.channelRowHeight.dp)
            .clip(shape)
            .background(background)
            .border(
                width = if (isFocused) HubTokens.Control.focusRingWidth.dp else 0.dp,
                color = if (isFocused) colors.accent else Color.Transparent,
                shape = shape,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            )
            .testTag("channel-row-${channel.id}")
            .semantics {
                if (rowDescription != null) {
                    contentDescription = rowDescription
                }
            },
    ) {
        if (selected) {
            // The accent bar has a fixed height of 56.dp and is centred vertically. A row taller
            // than that shows the bar shorter than the row.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 0.dp)
                    .width(3.dp)
                    .height(56.dp)
                    .background(colors.accent),
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 14.dp,
                    vertical = 8.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 8.dp dot uses dotColor, which is derived from the same status as the status
                // text.
                Box(modifier = Modifier.size(8.dp).background(dotColor, CircleShape))
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = channel.displayName(),
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    fontSize = HubTokens.Font.bodySize.sp,
                    fontWeight = nameWeight,
                    lineHeight = rowLineHeight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = statusText,
                    color = statusColor,
                    fontSize = HubTokens.Font.bodySize.sp,
                    lineHeight = rowLineHeight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                MetricLabel("V")
                // Values come from decimal(), so they always show two decimal places with a dot.
                // For example, a voltage of 12.0 reads "12.00".
                MetricValue(if (rowAvailable) channel.measurement.voltage.decimal() else consoleText("ConsolePage.k1b93795b"), rowAvailable, colors.trace1)
                Spacer(modifier = Modifier.width(10.dp))
                MetricLabel("A")
                MetricValue(if (rowAvailable) channel.measurement.current.decimal() else consoleText("ConsolePage.k1b93795b"), rowAvailable, colors.trace3)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                MetricLabel("W")
                MetricValue(if (rowAvailable) channel.measurement.power.decimal() else consoleText("ConsolePage.k1b93795b"), rowAvailable, colors.text)
                Spacer(modifier = Modifier.width(10.dp))
                MetricLabel("E")
                MetricValue(if (rowAvailable) channel.measurement.energy.decimal() else consoleText("ConsolePage.k1b93795b"), rowAvailable, colors.text)
                // The unit is appended only for real values, so the placeholder is not followed by
                // " mAh".
                if (rowAvailable) Text(
                    " mAh",
                    color = colors.textSecondary,
                    fontSize = HubTokens.Font.bodySize.sp,
                    lineHeight = rowLineHeight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    }
}

/** 通道快选网格：每行至多 2 张 [ConsoleChannelRow] 样式的卡片。 */
@Composable
fun ConsoleChannelGrid(
    device: Device?,
    channels: List<Channel>,
    selectedChannelId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Draws the channels as equal-width cards, two per row, with clicks turned into
    // onSelect(channel.id).
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) splits five channels into rows of 2, 2 and 1. An empty list draws no rows.
        channels.chunked(2).forEach { rowChannels ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowChannels.forEach { channel ->
                    ChannelGridCard(
                        device = device,
                        channel = channel,
                        selected = channel.id == selectedChannelId,
                        onClick = { onSelect(channel.id) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // The filler takes the second half of a one-card row, so a lone last card keeps
                // the same width as the cards above instead of spanning the row.
                if (rowChannels.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

/** 通道网格单格：样式与 [ConsoleChannelRow] 一致（左侧强调条 / 状态点 / V A W E 指标），以边框卡片呈现。 */
@Composable
private fun ChannelGridCard(
    device: Device?,
    channel: Channel,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val colors = LocalHubColors.current
    val shape = RoundedCornerShape(HubTokens.Radius.control.dp)
    val rowAvailable = isChannelMeasurable(device, channel)
    val status = channelStatus(device?.online == true, channel)
    val statusText = when (status) {
        ChannelStatus.Powered -> consoleText("ChannelRow.k7d7eabc3")
        ChannelStatus.Off -> consoleText("ChannelRow.k3ed4150b")
        ChannelStatus.Offline -> consoleText("ConsolePage.k211357d2")
    }
    val statusColor = when (status) {
        ChannelStatus.Powered -> colors.successText
        ChannelStatus.Off -> colors.textSecondary
        ChannelStatus.Offline -> colors.errorText
    }
    val dotColor = when (status) {
        ChannelStatus.Powered -> colors.success
        ChannelStatus.Off -> colors.textDisabled
        ChannelStatus.Offline -> colors.error
    }
    val nameWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
    val rowDescription = if (selected) consoleText("ChannelRow.k1f7a35d8") else null
    // Unlike ConsoleChannelRow, this card has no focus, hover or press styling. The background
    // switches only on selection, and the 1.dp border is always drawn.
    Box(
        modifier = modifier
            .heightIn(min = 60.dp)
            .clip(shape)
            .background(if (selected) colors.accentSoft else colors.surface)
            .border(1.dp, colors.border, shape)
            .clickable(onClick = onClick)
            .testTag("channel-row-${channel.id}")
            .semantics {
                if (rowDescription != null) {
                    contentDescription = rowDescription
                }
            },
    ) {
        if (selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(3.dp)
                    .height(60.dp)
                    .background(colors.accent),
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(8.dp).background(dotColor, CircleShape))
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = channel.displayName(),
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    fontSize = HubTokens.Font.bodySize.sp,
                    fontWeight = nameWeight,
                    lineHeight = rowLineHeight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = statusText,
                    color = statusColor,
                    fontSize = HubTokens.Font.bodySize.sp,
                    lineHeight = rowLineHeight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // All four metrics share one row here, where ConsoleChannelRow uses two. Narrow cards
            // can therefore clip or ellipsize values.
            Row(verticalAlignment = Alignment.CenterVertically) {
                MetricLabel("V")
                MetricValue(if (rowAvailable) channel.measurement.voltage.decimal() else consoleText("ConsolePage.k1b93795b"), rowAvailable, colors.trace1)
                Spacer(modifier = Modifier.width(10.dp))
                MetricLabel("A")
                MetricValue(if (rowAvailable) channel.measurement.current.decimal() else consoleText("ConsolePage.k1b93795b"), rowAvailable, colors.trace3)
                Spacer(modifier = Modifier.width(10.dp))
                MetricLabel("W")
                MetricValue(if (rowAvailable) channel.measurement.power.decimal() else consoleText("ConsolePage.k1b93795b"), rowAvailable, colors.text)
                Spacer(modifier = Modifier.width(10.dp))
                MetricLabel("E")
                MetricValue(if (rowAvailable) channel.measurement.energy.decimal() else consoleText("ConsolePage.k1b93795b"), rowAvailable, colors.text)
                if (rowAvailable) Text(
                    " mAh",
                    color = colors.textSecondary,
                    fontSize = HubTokens.Font.bodySize.sp,
                    lineHeight = rowLineHeight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Locale.US fixes the decimal separator to a dot whatever the device locale is. "%.2f" rounds to
 * two places, so 3.14159 becomes "3.14".
 */
private fun Double.decimal(): String = String.format(Locale.US, "%.2f", this)

/**
 * Emits a text and a 4.dp spacer as two separate children of the caller's Row, rather than
 * wrapping them, so the spacing is part of every label.
 */
@Composable
private fun MetricLabel(text: String) {
    val colors = LocalHubColors.current
    Text(
        text = text,
        color = colors.textSecondary,
        fontSize = HubTokens.Font.bodySize.sp,
        lineHeight = rowLineHeight,
    )
    Spacer(modifier = Modifier.width(4.dp))
}

/**
 * When enabled is false, the value is drawn in the disabled colour and the caller's colour is
 * ignored. Monospace digits keep columns steady as values update. The value is followed by its own
 * 4.dp spacer.
 */
@Composable
private fun MetricValue(text: String, enabled: Boolean, color: Color) {
    val colors = LocalHubColors.current
    Text(
        text = text,
        color = if (enabled) color else colors.textDisabled,
        fontSize = HubTokens.Font.bodySize.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = rowLineHeight,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Spacer(modifier = Modifier.width(4.dp))
}

/**
 * The wide layout's right column: a card with the bus summary, a divider, a header with the
 * channel count, and a lazily scrolling list of ConsoleChannelRow, where clicks call onSelect with
 * the channel id.
 */
@Composable
fun ConsoleRail(
    device: Device?,
    channels: List<Channel>,
    selectedChannelId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    Surface(
        modifier = modifier.testTag("console-rail-surface"),
        shape = RoundedCornerShape(HubTokens.Radius.card.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .testTag("console-rail"),
            verticalArrangement = Arrangement.Top,
        ) {
            // The summary sits at the top and does not scroll; only the channel list below
            // scrolls.
            ConsoleBusSummary(device = device, channels = channels)

            Spacer(modifier = Modifier.height(16.dp))
            // The divider is a 1.dp box filled with the border colour, with 16.dp spacers above
            // and below it.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.border))
            Spacer(modifier = Modifier.height(16.dp))

            // The header text is formatted from a localized template with the channel count. It
            // counts all channels, including offline ones.
            Text(
                consoleArgs(consoleText("ConsolePage.k7a8d5dbd"), channels.size.toString()),
                color = colors.text,
                fontSize = HubTokens.Font.sectionTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = HubTokens.Font.sectionTitleSize.sp * 1.25f,
            )
            Spacer(modifier = Modifier.height(16.dp))

            // weight(1f) gives the list whatever height is left after the summary and header. The
            // rows then scroll inside that space instead of growing the card.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each row's state, such as its interaction source, attached to
                // the same channel when the list reorders. LazyColumn rejects duplicate keys, so
                // channel ids must be unique.
                items(channels, key = { it.id }) { channel ->
                    ConsoleChannelRow(
                        device = device,
                        channel = channel,
                        selected = channel.id == selectedChannelId,
                        onClick = { onSelect(channel.id) },
                    )
                }
            }
        }
    }
}
