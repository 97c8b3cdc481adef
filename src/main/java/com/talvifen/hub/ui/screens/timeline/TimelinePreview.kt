/*
 * Renders the preview events of a TimelineUiState as a table: a fixed header row sits above a
 * LazyColumn that has one row per event, each followed by a 1dp gridline. With no events, it shows
 * only a centered message and returns early, so no list state or scroll effect is created. Header
 * labels and cells take their widths from the same weight array by index 0 to 4, so they stay
 * aligned only while both keep that column order. A LaunchedEffect keyed on the event count
 * scrolls to the last row whenever the count changes.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.design.HubFonts
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

// 各列宽度权重：时间、偏移、通道、开/关、来源（表头与各行共用）
private val PREVIEW_WEIGHTS = floatArrayOf(1.6f, 1.0f, 1.0f, 1.0f, 1.2f)

/**
 * Reads only state.previewEvents. The caller's modifier goes to the outer Box in the empty branch
 * and to the outer Column otherwise.
 */
@Composable
fun TimelinePreview(
    state: TimelineUiState,
    modifier: Modifier = Modifier,
) {
    val c = LocalHubColors.current
    // This branch returns before rememberLazyListState is called, so when events go from some to
    // none and back, the scroll position is not kept and a fresh list state is created.
    if (state.previewEvents.isEmpty()) {
        Box(
            modifier
                .fillMaxSize()
                .padding(HubTokens.SpaceSemantic.betweenGroups.dp),
            Alignment.TopStart
        ) {
            // align(Alignment.Center) overrides the Box's TopStart alignment, which centers the
            // message vertically. fillMaxWidth together with TextAlign.Center centers it
            // horizontally.
            Text(
                timelineText("TimelinePage.kfa032496"),
                modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                color = c.textSecondary,
                fontSize = HubTokens.Font.bodySize.sp,
                textAlign = TextAlign.Center,
            )
        }
        return
    }
    // auto-scroll to bottom when new events arrive
    val listState = rememberLazyListState()
    val previewSize = state.previewEvents.size
    // Keyed on the size, not on the list itself. Going from 5 to 6 events relaunches the effect
    // and scrolls to index 5, but swapping in a different list of the same length does not scroll.
    LaunchedEffect(previewSize) {
        // Reads the state captured by the composition that launched the effect. The guard keeps
        // lastIndex, which is -1 for an empty list, out of scrollToItem.
        if (state.previewEvents.isNotEmpty()) {
            listState.scrollToItem(state.previewEvents.lastIndex)
        }
    }
    // 表头与 LazyColumn 内各行共用同一组列权重，使列对齐。
    Column(
        modifier = modifier.fillMaxSize().testTag("preview-table"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 表头：不参与 LazyColumn 滚动，避免表头随滚动被移出视口。
        Row(
            Modifier
                .fillMaxWidth()
                .height(HubTokens.Control.tableHeaderHeight.dp)
                .background(c.surfaceSunken)
                .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp)
                .testTag("preview-header"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The label keys are listed in column order. Each label's position i picks
            // PREVIEW_WEIGHTS[i], so a sixth label would need a sixth weight, or the index lookup
            // throws.
            listOf(
                "PreviewEventModel.k89b4aa63",
                "PreviewEventModel.kde4c1420",
                "PreviewEventModel.kf3c5b9d1",
                "PreviewEventModel.kd9d98278",
                "PreviewEventModel.kc63f79e6"
            ).forEachIndexed { i, labelKey ->
                Text(
                    timelineText(labelKey),
                    modifier = Modifier.weight(PREVIEW_WEIGHTS[i]),
                    color = c.textSecondary,
                    fontSize = HubTokens.Font.captionSize.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // 每行为 数据行 + 下方 1dp 表格线。
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
        ) {
            val previewEvents = state.previewEvents
            // No key is given, so items are identified by position. The index is used only in the
            // per-row test tag.
            itemsIndexed(previewEvents) { index, e ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(HubTokens.Control.tableRowHeight.dp)
                        .padding(horizontal = HubTokens.SpaceSemantic.betweenSameGroup.dp)
                        .testTag("preview-row-$index"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Monospaced and end-aligned, so the digits of successive times line up
                    // vertically.
                    Text(
                        e.time,
                        modifier = Modifier.weight(PREVIEW_WEIGHTS[0]),
                        color = c.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                        fontFamily = HubFonts.mono,
                        textAlign = TextAlign.End,
                    )
                    // The offset is formatted by fmtSeconds2, then given a leading "+" and a
                    // trailing " s". A formatted value of "1.50" shows as "+1.50 s".
                    Text(
                        "+" + fmtSeconds2(e.offset) + " s",
                        modifier = Modifier.weight(PREVIEW_WEIGHTS[1]),
                        color = c.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                        fontFamily = HubFonts.mono,
                        textAlign = TextAlign.End,
                    )
                    // Channel and on/off use the primary text color and are centered. The other
                    // columns use the secondary color.
                    Text(
                        e.channel,
                        modifier = Modifier.weight(PREVIEW_WEIGHTS[2]),
                        color = c.text,
                        fontSize = HubTokens.Font.captionSize.sp,
                        textAlign = TextAlign.Center,
                    )
                    // The boolean on flag selects one of two localized labels for the on/off
                    // column.
                    val turnText = if (e.on)
                        timelineText("PreviewEventModel.kb30e3f20")
                    else
                        timelineText("PreviewEventModel.k523c0c21")
                    Text(
                        turnText,
                        modifier = Modifier.weight(PREVIEW_WEIGHTS[3]),
                        color = c.text,
                        fontSize = HubTokens.Font.captionSize.sp,
                        textAlign = TextAlign.Center,
                    )
                    // No textAlign is set here, so source text keeps the default start alignment,
                    // matching its header label.
                    Text(
                        e.source,
                        modifier = Modifier.weight(PREVIEW_WEIGHTS[4]),
                        color = c.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                    )
                }
                // 本行下方 1dp 表格线
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(c.tableGridline)
                )
            }
        }
    }
}
