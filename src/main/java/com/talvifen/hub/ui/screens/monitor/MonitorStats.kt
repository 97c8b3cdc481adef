/*
 * Renders per-channel voltage and current statistics for the monitor screen. Under the COMPACT
 * window envelope it shows stacked key-value rows; otherwise it shows a table with a header and
 * fixed column widths. MonitorStats indexes the stats list by channel id and then walks the
 * channels list, so row order follows channels, and a channel without stats shows "—" in every
 * value slot. The table header and the StatsRow lines take their widths from the shared
 * COLUMN_WEIGHTS. Each compact row chooses on its own between inline cells and FlowRow cells.
 * Every non-null value passes through formatMonitorValue with a "V" or "A" unit.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.Channel
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.HubFonts
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope

// 表头与数据行共用的列权重：通道名列加宽
private val COLUMN_WEIGHTS = floatArrayOf(2f, 1f, 1f, 1f, 1f)

/**
 * The layout branch is chosen only from the window envelope. Inside each branch, the measured
 * width then decides whether compact rows wrap or the table scrolls horizontally.
 */
@Composable
fun MonitorStats(
    channels: List<Channel>,
    stats: List<MonitorChannelStats>,
    colors: Map<String, Color>,
    modifier: Modifier = Modifier,
) {
    val colors2 = LocalHubColors.current
    // associateBy keeps the last entry when two stats share a channelId, and stats whose id
    // matches no channel are never shown.
    val byChannel = stats.associateBy { it.channelId }
    val envelope = LocalWindowEnvelope.current
    val compact = envelope == WindowEnvelope.COMPACT
    // BoxWithConstraints exposes maxWidth, which both branches need for their fit and renderWidth
    // decisions.
    BoxWithConstraints(modifier.fillMaxWidth().testTag("monitor-stats")) {
        if (compact) {
            // 宽度不足 statsMinWidth 的一半时，CompactStatsRow 改为折行堆叠。
            val fit = maxWidth < HubTokens.Monitor.statsMinWidth.dp / 2
            Column(Modifier.fillMaxWidth()) {
                channels.forEach { channel ->
                    CompactStatsRow(
                        channel = channel,
                        stats = byChannel[channel.id],
                        color = colors[channel.id],
                        fit = fit,
                    )
                }
            }
        } else {
            // 表格至少按 statsMinWidth 渲染；容纳不下时整体水平滚动，不压缩列。
            val noWrapWidth = HubTokens.Monitor.statsMinWidth.dp
            // This equals max(maxWidth, statsMinWidth). With a 600dp minimum, a 900dp box renders
            // at 900dp, while a 400dp box renders at 600dp and the extra 200dp is reached by
            // horizontal scrolling.
            val renderWidth = if (maxWidth > noWrapWidth) maxWidth else noWrapWidth
            Column(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
            ) {
                // horizontalScroll measures its content with unbounded width, so this Column needs
                // the explicit renderWidth. Without it, the weighted columns would have no finite
                // width to split.
                Column(
                    Modifier
                        .width(renderWidth)
                        // 整表最大高度受限，数据行区域在其内纵向滚动。
                        .heightIn(
                            max = HubTokens.Monitor.statsMaxHeight.dp,
                        ),
                ) {
                    StatsHeader()
                    // Subtracting the header height keeps the header fixed above the scroll area,
                    // so header and rows together never exceed statsMaxHeight.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(
                                max = HubTokens.Monitor.statsMaxHeight.dp -
                                    HubDimens.tableHeaderHeight,
                            )
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // One row is emitted per channel, in channels order. colors[channel.id]
                        // may be null, and ChannelSwatch turns that into the disabled text color.
                        channels.forEach { channel ->
                            StatsRow(
                                channel,
                                byChannel[channel.id],
                                colors[channel.id],
                            )
                        }
                    }
                }
            }
        }
    }
}

// Compact 下四个键值对分两行排列；过窄或字号放大时改用 FlowRow 堆叠。
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CompactStatsRow(
    channel: Channel,
    stats: MonitorChannelStats?,
    color: Color?,
    fit: Boolean,
) {
    val colors2 = LocalHubColors.current
    // Any font scale above 1 forces stacking even on a wide box; for example, fontScale 1.15 with
    // fit false still gives stacked true.
    val stacked = fit || LocalDensity.current.fontScale > 1f
    Column(
        Modifier.fillMaxWidth().testTag("stats-row-${channel.id}"),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = HubTokens.SpaceSemantic.insideControlY.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChannelSwatch(color)
            Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
            Text(
                channel.displayName(),
                color = colors2.text,
                fontSize = HubTokens.Font.captionSize.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // In the wide layout the name takes weight 1 and each cell takes 1.2. The name
            // therefore gets 1/3.4 of the space left after the swatch and spacer.
            if (!stacked) {
                // 宽：前两组键值对与通道名同行
                CompactStatsCell(
                    monitorText("MonitorPage.kb0282ecb"),
                    stats?.voltagePp,
                    "V",
                    "stats-${channel.id}-vpp",
                    Modifier.weight(1.2f),
                )
                CompactStatsCell(
                    monitorText("MonitorPage.ka7a46210"),
                    stats?.voltageAv,
                    "V",
                    "stats-${channel.id}-vav",
                    Modifier.weight(1.2f),
                )
            }
        }
        // When stacked, all four cells go into one FlowRow, which moves a cell to the next line
        // when it does not fit beside the previous one.
        if (stacked) {
            FlowRow(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = HubTokens.SpaceSemantic.insideControlY.dp),
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            ) {
                CompactStatsCell(monitorText("MonitorPage.kb0282ecb"), stats?.voltagePp, "V", "stats-${channel.id}-vpp")
                CompactStatsCell(monitorText("MonitorPage.ka7a46210"), stats?.voltageAv, "V", "stats-${channel.id}-vav")
                CompactStatsCell(monitorText("MonitorPage.k9d0ff2b4"), stats?.currentPp, "A", "stats-${channel.id}-ipp")
                CompactStatsCell(monitorText("MonitorPage.k458c8461"), stats?.currentAv, "A", "stats-${channel.id}-iav")
            }
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = HubTokens.SpaceSemantic.insideControlY.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This fixed spacer matches the swatch plus gap in the row above, and the weight-1
                // spacer matches the name. Together they put the current cells directly under the
                // voltage cells.
                Spacer(Modifier.width((HubTokens.Monitor.legendSwatch + HubTokens.SpaceSemantic.betweenSameGroup).dp))
                Spacer(Modifier.weight(1f))
                CompactStatsCell(monitorText("MonitorPage.k9d0ff2b4"), stats?.currentPp, "A", "stats-${channel.id}-ipp", Modifier.weight(1.2f))
                CompactStatsCell(monitorText("MonitorPage.k458c8461"), stats?.currentAv, "A", "stats-${channel.id}-iav", Modifier.weight(1.2f))
            }
        }
    }
    // The divider follows the Column rather than sitting inside it, so it is emitted into the
    // caller's Column as a sibling below each channel block.
    Box(
        Modifier.fillMaxWidth().height(1.dp).background(colors2.tableGridline),
    )
}

// 键值对右对齐：标签用次要文字色，过长时省略，不挤占数值。
@Composable
private fun CompactStatsCell(
    label: String,
    value: Double?,
    unit: String,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    val colors2 = LocalHubColors.current
    Row(
        modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets the label shrink and ellipsize when space runs out. The
        // value Text has no weight, so it is measured at its full width and is never cut.
        Text(
            label,
            color = colors2.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(HubTokens.SpaceSemantic.betweenSameGroup.dp))
        // A missing stats object or field shows an em dash instead of being formatted, so
        // formatMonitorValue never receives null.
        Text(
            if (value == null) "—" else formatMonitorValue(value, unit),
            modifier = Modifier.testTag(testTag),
            color = colors2.text,
            fontSize = HubTokens.Font.captionSize.sp,
            fontFamily = HubFonts.mono,
            maxLines = 1,
        )
    }
}

// 通道色块；未分配颜色时用 textDisabled。
@Composable
private fun ChannelSwatch(color: Color?) {
    val colors = LocalHubColors.current
    Box(
        Modifier
            .size(HubTokens.Monitor.legendSwatch.dp)
            .background(color ?: colors.textDisabled, RoundedCornerShape(HubTokens.Radius.control.dp)),
    )
}

@Composable
private fun StatsHeader() {
    val colors = LocalHubColors.current
    // The five titles index COLUMN_WEIGHTS by position, so adding a title without extending
    // COLUMN_WEIGHTS throws an index-out-of-bounds error. The last four titles use the same keys
    // as the compact labels for voltagePp, voltageAv, currentPp and currentAv.
    val titles = listOf(
        monitorText("MonitorPage.kf3c5b9d1"),
        monitorText("MonitorPage.kb0282ecb"),
        monitorText("MonitorPage.ka7a46210"),
        monitorText("MonitorPage.k9d0ff2b4"),
        monitorText("MonitorPage.k458c8461"),
    )
    // mergeDescendants makes accessibility services treat the header as one node instead of five
    // separate texts.
    Row(
        Modifier
            .fillMaxWidth()
            .height(HubDimens.tableHeaderHeight)
            .background(colors.surfaceSunken)
            .testTag("stats-header")
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        titles.forEachIndexed { i, title ->
            // 首列左对齐，其余数值列右对齐。
            Box(
                Modifier
                    .weight(COLUMN_WEIGHTS[i])
                    .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp),
                contentAlignment = if (i == 0) Alignment.CenterStart else Alignment.CenterEnd,
            ) {
                Text(
                    title,
                    color = colors.textSecondary,
                    fontSize = HubTokens.Font.captionSize.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun StatsRow(
    channel: Channel,
    stats: MonitorChannelStats?,
    color: Color?,
) {
    val colors = LocalHubColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .height(HubDimens.tableRowHeight)
            .testTag("stats-row-${channel.id}")
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name column uses COLUMN_WEIGHTS[0], like the header's first title. With weights 2,
        // 1, 1, 1, 1, a 600dp row gives 200dp to the name and 100dp to each value.
        Row(
            Modifier
                .weight(COLUMN_WEIGHTS[0])
                .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp),
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChannelSwatch(color)
            Text(
                channel.displayName(),
                color = colors.text,
                fontSize = HubTokens.Font.captionSize.sp,
                maxLines = 1,
            )
        }
        // 数值列右对齐（与表头一致），使用等宽字体。
        StatsCell(stats?.voltagePp, "V")
        StatsCell(stats?.voltageAv, "V")
        StatsCell(stats?.currentPp, "A")
        StatsCell(stats?.currentAv, "A")
    }
    Box(
        Modifier.fillMaxWidth().height(1.dp).background(colors.tableGridline),
    )
}

/**
 * The RowScope receiver is what makes weight available here, so StatsCell can only be called
 * inside a Row.
 */
@Composable
private fun RowScope.StatsCell(value: Double?, unit: String) {
    val colors = LocalHubColors.current
    // Every value cell takes COLUMN_WEIGHTS[1]. This lines up with header columns 1 to 4 only
    // while those four weights stay equal.
    Box(
        Modifier
            .weight(COLUMN_WEIGHTS[1])
            .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text(
            if (value == null) "—" else formatMonitorValue(value, unit),
            color = colors.text,
            fontSize = HubTokens.Font.captionSize.sp,
            fontFamily = HubFonts.mono,
            maxLines = 1,
        )
    }
}
