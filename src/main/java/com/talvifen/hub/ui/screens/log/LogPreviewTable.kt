/*
 * Renders the log screen's preview table: a per-channel group header, a lazily built list of rows,
 * an empty-state panel and a status footer. LogPreviewTable works out the column widths once and
 * passes the same timeWidth and valueWidth to whichever header and row composables it shows, so
 * header and data cells line up. Each channel takes four value columns. When expanded, the columns
 * stretch to fill the width; otherwise they keep a fixed narrow width inside a horizontal scroll.
 * Rows get their text from logPreviewCell, which maps a channel and metric number to a position in
 * the row's cells, and the footer sums up the preview size and the recording or saved state.
 */
package com.talvifen.hub.ui.screens.log

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.core.logging.CsvLogRow
import com.talvifen.hub.ui.components.HubScrollEdgeFade
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Chooses between three layouts, always with the footer below. An empty preview while collapsed
 * shows the header above a full-size empty panel. An empty preview while expanded shows the header
 * with the empty panel inside the table body. A non-empty preview shows the header and its rows.
 */
@Composable
fun LogPreviewTable(
    preview: List<CsvLogRow>,
    channelCount: Int,
    recording: Boolean,
    lastSaved: LogSavedSession?,
    targetDir: String,
    currentFileName: String,
    expanded: Boolean,
    compactHeader: Boolean = false,
    onOpenFolder: () -> Unit,
    onAdjustSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    val timeWidth = HubTokens.Log.timeColumnWidth.dp
    // The collapsed value column is twice the row height wide, so a 28dp row height would give
    // 56dp columns.
    val narrowValueWidth = (HubTokens.Control.tableRowHeight * 2).dp
    BoxWithConstraints(modifier) {
        // Four columns per channel (V, A, W and a state column), but never fewer than four in
        // total. Two channels give 8 columns; zero channels still reserve 4 columns of width even
        // though no header or cells are drawn for them.
        val valueCols = (channelCount * 4).coerceAtLeast(4)
        // 展开时按可用宽度平分列宽（不小于最小列宽），否则用固定窄列并横向滚动
        val valueWidth = if (expanded) {
            // Example: with a 600dp box, a 120dp time column and 8 value columns, (600 - 120) / 8
            // = 60dp, unless the minimum column width is larger.
            maxOf(HubTokens.Log.valueColumnMinWidth.dp, (maxWidth - timeWidth) / valueCols)
        } else {
            narrowValueWidth
        }
        // Used only when collapsed, to give the horizontally scrolled content a fixed width wider
        // than the screen.
        val tableWidth = timeWidth + valueWidth * valueCols
        // One scroll state serves both branches below, since only one of them is composed at a
        // time.
        val scroll = rememberScrollState()
        // An expanded table with no rows does not count as empty here; it goes through the normal
        // branch and shows the empty panel inside the table body.
        val empty = preview.isEmpty() && !expanded
        // Compact spacing is used either on request or when the box is shorter than 180dp, but
        // only EmptyPanel reads this flag; the header choice depends on compactHeader alone.
        val compact = compactHeader || maxHeight < 180.dp
        Column(Modifier.fillMaxSize()) {
            if (empty) {
                // In the empty layout, only the header scrolls sideways; the empty panel below
                // stays at the viewport width.
                Box(Modifier.fillMaxWidth().horizontalScroll(scroll)) {
                    Column(Modifier.width(tableWidth)) {
                        if (compactHeader) CompactGroupHeader(channelCount, timeWidth, valueWidth)
                        else GroupHeader(channelCount, timeWidth, valueWidth)
                    }
                }
                // weight(1f) makes the panel take the height left over after the header and the
                // footer.
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    EmptyPanel(targetDir, onAdjustSettings, compact)
                }
            } else {
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // Expanded tables skip horizontal scrolling because the columns were already
                    // sized to fit the available width.
                    Column(
                        if (expanded) Modifier.fillMaxSize()
                        else Modifier.fillMaxSize().horizontalScroll(scroll)
                    ) {
                        Column(
                            if (expanded) Modifier.fillMaxWidth().fillMaxHeight()
                            else Modifier.width(tableWidth).fillMaxHeight()
                        ) {
                            if (compactHeader) CompactGroupHeader(channelCount, timeWidth, valueWidth)
                            else GroupHeader(channelCount, timeWidth, valueWidth)
                            Box(Modifier.fillMaxWidth().weight(1f)) {
                                // These two conditions exclude each other, so the body holds
                                // either the rows or the empty panel.
                                if (preview.isNotEmpty()) PreviewRows(preview, channelCount, timeWidth, valueWidth)
                                if (preview.isEmpty()) EmptyPanel(targetDir, onAdjustSettings, compact)
                            }
                        }
                    }
                }
            }
            TableFooter(preview.size, recording, lastSaved, targetDir, currentFileName, onOpenFolder)
        }
    }
}

/**
 * Draws a two-tier header: a tinted band with the channel name and a coloured bottom bar, then a
 * row of four metric labels. Each channel block is exactly four value widths wide, matching the
 * cells drawn by PreviewRows.
 */
@Composable
private fun GroupHeader(channelCount: Int, timeWidth: Dp, valueWidth: Dp) {
    val c = LocalHubColors.current
    val groupHeaderH = HubTokens.Log.headerGroupHeight.dp
    val metricHeaderH = HubTokens.Log.headerMetricHeight.dp
    Row(
        Modifier
            .fillMaxWidth()
            .height(groupHeaderH + metricHeaderH)
            .background(c.surface)
            .testTag("log-table-header")
    ) {
        Box(Modifier.width(timeWidth).fillMaxHeight().padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
            Text(
                logText("LogPage.k89b4aa63"),
                color = c.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
                fontWeight = FontWeight.Medium
            )
        }
        repeat(channelCount) { ch ->
            val trace = c.trace(ch)
            // The width must equal four times valueWidth, or the header drifts out of line with
            // the data cells.
            Column(Modifier.width(valueWidth * 4f).fillMaxHeight()) {
                Box(Modifier.fillMaxWidth().height(groupHeaderH).background(trace.copy(alpha = 0.12f))) {
                    Text(
                        "CH${ch + 1}",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(horizontal = 8.dp),
                        color = c.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The bar is drawn over the bottom of the tinted band rather than below it,
                    // one dp thicker than the focus ring width.
                    Box(
                        Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .height((HubTokens.Control.focusRingWidth + 1).dp)
                            .background(trace)
                    )
                }
                Row(Modifier.fillMaxWidth().height(metricHeaderH)) {
                    // Numeric labels are aligned to the end and the state label to the start, the
                    // same as the matching cells in PreviewRows.
                    listOf(
                        "V" to TextAlign.End,
                        "A" to TextAlign.End,
                        "W" to TextAlign.End,
                        logText("LogPage.k54b8a90b") to TextAlign.Start
                    ).forEach { (label, align) ->
                        Box(
                            Modifier.width(valueWidth).fillMaxHeight().padding(horizontal = 8.dp),
                            contentAlignment = if (align == TextAlign.End) Alignment.CenterEnd else Alignment.CenterStart
                        ) {
                            Text(
                                label,
                                color = c.textSecondary,
                                fontSize = HubTokens.Font.captionSize.sp,
                                textAlign = align,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Single-row header that fits in the group-header height alone. The channel number is merged into
 * the first label ("CH1·V"), and the metric labels sit on the tinted band.
 */
@Composable
private fun CompactGroupHeader(channelCount: Int, timeWidth: Dp, valueWidth: Dp) {
    val c = LocalHubColors.current
    // 紧凑单行表头：高度沿用 groupHeaderH，每个通道底部画 2dp 色条
    val rowH = HubTokens.Log.headerGroupHeight.dp
    Row(
        Modifier
            .fillMaxWidth()
            .height(rowH)
            .background(c.surface)
            .testTag("log-table-header")
    ) {
        Box(Modifier.width(timeWidth).fillMaxHeight().padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
            Text(
                logText("LogPage.k89b4aa63"),
                color = c.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
                fontWeight = FontWeight.Medium
            )
        }
        repeat(channelCount) { ch ->
            val trace = c.trace(ch)
            Box(Modifier.width(valueWidth * 4f).fillMaxHeight().background(trace.copy(alpha = 0.12f))) {
                Row(Modifier.fillMaxSize()) {
                    listOf(
                        "CH${ch + 1}·V" to TextAlign.End,
                        "A" to TextAlign.End,
                        "W" to TextAlign.End,
                        logText("LogPage.k54b8a90b") to TextAlign.Start
                    ).forEachIndexed { i, (label, align) ->
                        Box(
                            Modifier
                                .width(valueWidth)
                                .fillMaxHeight()
                                .padding(horizontal = 4.dp),
                            contentAlignment = if (i == 3) Alignment.CenterStart else Alignment.CenterEnd
                        ) {
                            Text(
                                label,
                                color = c.textSecondary,
                                fontSize = HubTokens.Font.captionSize.sp,
                                textAlign = align,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
                // Drawn after the Row, so the 2dp strip lies over the bottom edge of the labels.
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(trace)
                )
            }
        }
    }
}

/**
 * Shows one lazily composed row per preview entry. It follows new rows only while the user is
 * already near the bottom, and lets the user tap one row to highlight it.
 */
@Composable
private fun PreviewRows(
    preview: List<CsvLogRow>,
    channelCount: Int,
    timeWidth: Dp,
    valueWidth: Dp
) {
    val c = LocalHubColors.current
    val listState = rememberLazyListState()
    // The on and off words are looked up once per composition and handed to every cell instead of
    // being looked up per cell.
    val dataStateOn = logText("LogPage.kb4217093")
    val dataStateOff = logText("LogPage.ka3332f1c")
    // The last seen size is remembered, so the effect can tell rows being added from the list
    // shrinking or being replaced.
    val lastSize = remember { mutableIntStateOf(preview.size) }
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    // Keyed on size alone, so a list that changes content but keeps its length starts no
    // auto-scroll.
    LaunchedEffect(preview.size) {
        // A shrinking list only updates lastSize and never scrolls.
        val appended = preview.size > lastSize.intValue
        lastSize.intValue = preview.size
        if (appended && preview.isNotEmpty()) {
            val layout = listState.layoutInfo
            val lastVisible = layout.visibleItemsInfo.lastOrNull()
            // 仅当列表停在底部附近时才跟随新行滚动
            val atBottom = (lastVisible?.index ?: -1) >= layout.totalItemsCount - 2
            if (atBottom) listState.scrollToItem(preview.lastIndex)
        }
    }
    LazyColumn(modifier = Modifier.fillMaxSize().testTag("log-rows"), state = listState) {
        itemsIndexed(preview) { index, row ->
            val selected = selectedIndex.value == index
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(if (selected) c.accent.copy(alpha = 0.12f) else c.surface)
                    .clickable { selectedIndex.value = if (selected) null else index }
            ) {
                Box(
                    Modifier
                        .width(timeWidth)
                        .height(HubTokens.Control.tableRowHeight.dp)
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        "#${row.index} ${row.timeText}",
                        color = c.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                        softWrap = false,
                        maxLines = 1
                    )
                }
                // Produces channelCount × 4 cells, each valueWidth wide, in the same order and
                // alignment as the header labels.
                repeat(channelCount) { ch ->
                    listOf(
                        0 to TextAlign.End,
                        1 to TextAlign.End,
                        2 to TextAlign.End,
                        3 to TextAlign.Start
                    ).forEach { (metric, align) ->
                        Box(
                            Modifier
                                .width(valueWidth)
                                .height(HubTokens.Control.tableRowHeight.dp)
                                .padding(horizontal = 8.dp),
                            contentAlignment = if (align == TextAlign.End) Alignment.CenterEnd else Alignment.CenterStart
                        ) {
                            Text(
                                logPreviewCell(row, ch, metric, dataStateOn, dataStateOff),
                                color = c.text,
                                fontSize = HubTokens.Font.captionSize.sp,
                                textAlign = align,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns the text for one cell. Metrics 0 to 2 read row.cells at channel * 4 + metric, so channel
 * 1, metric 2 reads index 6; an index outside the cells gives an empty string. Metric 3 ignores
 * cells and shows onWord only when dataStates holds true for that channel. A missing entry, or
 * false, gives offWord.
 */
fun logPreviewCell(row: CsvLogRow, channel: Int, metric: Int, onWord: String, offWord: String): String {
    if (metric == 3) return if (row.dataStates.getOrNull(channel) == true) onWord else offWord
    val columns = row.cells
    val index = channel * 4 + metric
    return if (index in columns.indices) columns[index] else ""
}

/**
 * Empty-state panel with a title, a hint, the target folder and an action that opens settings. It
 * scrolls vertically when it does not fit, with edge fades showing there is more content.
 */
@Composable
private fun EmptyPanel(
    targetDir: String,
    onAdjustSettings: () -> Unit,
    compact: Boolean = false
) {
    val c = LocalHubColors.current
    val clipboard = LocalClipboardManager.current
    // A blank directory is shown as a fallback text, but the long-press below copies the raw
    // targetDir, which can therefore be blank.
    val dir = targetDir.ifBlank { logText("LogPage.kdc0a5772") }
    val scrollState = rememberScrollState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .background(c.surface)
                .verticalScroll(scrollState)
                .padding((if (compact) 4 else HubTokens.SpaceSemantic.windowContentMargin).dp)
                .testTag("log-empty"),
            verticalArrangement = Arrangement.spacedBy((if (compact) 4 else HubTokens.SpaceSemantic.betweenSameGroup).dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                logText("LogPage.k6da7ff67"),
                color = c.text,
                fontSize = if (compact) HubTokens.Font.captionSize.sp else HubTokens.Font.sectionTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = if (compact) (HubTokens.Font.captionSize * HubTokens.Font.lineHeightRatio).sp else androidx.compose.ui.unit.TextUnit.Unspecified,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                logText("LogPage.k58e3c9d3"),
                color = c.textSecondary,
                fontSize = if (compact) HubTokens.Font.captionSize.sp else HubTokens.Font.bodySize.sp,
                lineHeight = if (compact) (HubTokens.Font.captionSize * HubTokens.Font.lineHeightRatio).sp else androidx.compose.ui.unit.TextUnit.Unspecified
            )
            Text(
                logFormat(logText("LogPage.k5bebbb60"), dir),
                modifier = Modifier.combinedClickable(
                    onClick = {},
                    onLongClick = { clipboard.setText(AnnotatedString(targetDir)) }
                ),
                color = c.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp
            )
            Box(
                Modifier
                    .heightIn(min = HubTokens.Control.hitAreaMin.dp)
                    .combinedClickable(onClick = onAdjustSettings, onLongClick = onAdjustSettings)
                    .testTag("log-empty-adjust"),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    logText("LogPage.k5ec117c2"),
                    color = c.accent,
                    fontSize = HubTokens.Font.captionSize.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        // Laid over the column within the same Box. The top fade shows once the panel has
        // scrolled, and the bottom fade shows while more content lies below.
        HubScrollEdgeFade(
            hasStart = scrollState.value > 0,
            hasEnd = scrollState.value < scrollState.maxValue,
            horizontal = false,
            color = c.surface,
            startTag = "log-empty-fade-top",
            endTag = "log-empty-fade-bottom",
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Footer bar with the preview count on the left, a single status line filling the rest, and an
 * open-folder action that appears only when a saved session exists.
 */
@Composable
private fun TableFooter(
    previewCount: Int,
    recording: Boolean,
    lastSaved: LogSavedSession?,
    targetDir: String,
    currentFileName: String,
    onOpenSavedFolder: () -> Unit
) {
    val c = LocalHubColors.current
    // The second argument is always the fixed count 500, whatever the preview size.
    val previewLabel = logFormat(
        logText("LogPage.k35d3ed38"),
        logCount(previewCount),
        logCount(500)
    )
    // The first matching case wins: recording shows the current file name (or the directory when
    // the name is blank), then a saved session shows its row count, then a non-blank directory;
    // otherwise the label is blank.
    val factsLabel = when {
        recording -> logFormat(logText("LogPage.ka5db419d"), currentFileName.ifBlank { targetDir })
        lastSaved != null -> logFormat(logText("LogPage.k9af83de4"), logCount(lastSaved.rows))
        targetDir.isNotBlank() -> logFormat(logText("LogPage.k95bf3c38"), targetDir)
        else -> ""
    }
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.tableGridline))
        Row(
            Modifier
                .fillMaxWidth()
                .height(HubTokens.Control.tableRowHeight.dp)
                .background(c.surface)
                .padding(horizontal = 12.dp)
                .testTag("log-footer"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                previewLabel,
                modifier = Modifier.testTag("log-footer-preview"),
                color = c.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
                maxLines = 1
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the status text take all leftover width and end-align against the
            // action, cutting long paths with an ellipsis.
            Text(
                factsLabel,
                modifier = Modifier
                    .weight(1f)
                    .testTag("log-footer-facts"),
                color = c.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The action is tied to lastSaved being present, not to the status text shown, so it
            // stays visible while recording if an earlier save exists.
            lastSaved?.let {
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier
                        .heightIn(min = HubTokens.Control.hitAreaMin.dp)
                        .combinedClickable(onClick = onOpenSavedFolder, onLongClick = onOpenSavedFolder)
                        .testTag("log-footer-open-dir"),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        logText("LogPage.k031c1055"),
                        color = c.accent,
                        fontSize = HubTokens.Font.captionSize.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
