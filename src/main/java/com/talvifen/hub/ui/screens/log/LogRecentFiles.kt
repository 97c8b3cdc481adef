/*
 * Renders up to five recent log paths as selectable pill chips, plus "open file" and "open folder"
 * buttons that act on the currently selected path. LogRecentFiles picks one of three layouts: a
 * vertical side rail with the buttons pinned below, an expanded strip with everything on one row,
 * or a collapsed strip with the buttons on a second row. RecentChips and RecentChip draw the chips
 * and report taps through the caller's callbacks. The caller owns the selection: this code only
 * reads `selected` and reports changes through onSelect. logRecentFullName and logRecentLabel turn
 * a raw path or content URI into the chip's spoken name and visible label.
 */
package com.talvifen.hub.ui.screens.log

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.HubScrollEdgeFade
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * 最近日志 5 条：展开时 文件+文件夹 按钮在同一行右侧；折叠时按钮在 **第二行右侧**，且至少保留两行高度。
 */
@Composable
fun LogRecentFiles(
    recent: List<String>,
    selected: String?,
    files5Visible: Boolean,
    onSelect: (String) -> Unit,
    onOpenFile: (String) -> Unit,
    onOpenFolder: (String) -> Unit,
    /** 宽屏左侧栏布局：按钮固定在底部 */
    sidebarLayout: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val hub = LocalHubColors.current
    // Only the first five paths are shown, in the order given. A shorter list is shown as is, and
    // an empty list shows the placeholder text instead of chips.
    val five = recent.take(5)

    // The rail layout returns early at the end of this branch, so the strip layouts below run only
    // when sidebarLayout is false.
    if (sidebarLayout) {
        // At large font scales, for example 1.3, the heading is hidden and vertical padding drops
        // from 4dp to 2dp, which leaves more height for chips in the rail.
        val seamless = LocalDensity.current.fontScale > 1.2f
        Column(
            modifier = modifier.testTag("log-recent-rail"),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = if (seamless) 2.dp else 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (!seamless) {
                    RecentLabel()
                    Spacer(Modifier.height(4.dp))
                }
                val scroll = rememberScrollState()
                // weight(1f) gives the scrolling chip area only the height left over, so the
                // button row below is never pushed out of view.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scroll),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        if (five.isEmpty()) {
                            Text(
                                text = logText("LogPage.k6d5073bf"),
                                modifier = Modifier.testTag("log-recent-empty"),
                                color = hub.textSecondary,
                                fontSize = HubTokens.Font.captionSize.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        } else {
                            // Test tags use the chip's position, so chip 0 is always the first of
                            // the five shown, not a fixed file.
                            five.forEachIndexed { index, path ->
                                RecentChip(
                                    path = path,
                                    isSelected = path == selected,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("log-recent-chip-$index"),
                                    onSelectRecent = onSelect,
                                    onOpenRecentFile = onOpenFile,
                                )
                            }
                        }
                    }
                    // The fade is drawn after the chip column inside the same Box, so it overlays
                    // the chips. hasStart turns on once the list is scrolled down. hasEnd stays on
                    // while more content lies below. When the chips fit, maxValue is 0 and neither
                    // fade shows.
                    HubScrollEdgeFade(
                        hasStart = scroll.value > 0,
                        hasEnd = scroll.value < scroll.maxValue,
                        horizontal = false,
                        color = hub.background,
                        startTag = "log-rail-fade-top",
                        endTag = "log-rail-fade-bottom",
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                Spacer(Modifier.height(if (seamless) 2.dp else 4.dp))
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each button is disabled while nothing is selected. The click handler
                        // also guards with let, so a null selection never reaches onOpenFile or
                        // onOpenFolder. The test tags match those in the strip layouts.
                        HubButton(
                            text = logText("LogPage.k38820b3d"),
                            onClick = { selected?.let(onOpenFile) },
                            modifier = Modifier.testTag("log-open-file"),
                            variant = HubButtonVariant.Secondary,
                            enabled = selected != null,
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        )
                        HubButton(
                            text = logText("LogPage.k031c1055"),
                            onClick = { selected?.let(onOpenFolder) },
                            modifier = Modifier.testTag("log-open-dir-recent"),
                            variant = HubButtonVariant.Secondary,
                            enabled = selected != null,
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        )
                    }
                }
            }
        }
        return
    }

    // Both strip layouts start with a 1dp gridline divider. They differ only in whether the
    // buttons share the chip row.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("log-recent-strip"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(hub.tableGridline),
        )

        // When files5Visible is true, label, chips and buttons share one row at the fixed strip
        // height. Otherwise the buttons move to a second row.
        if (files5Visible) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HubTokens.Log.recentStripHeight.dp)
                    .padding(horizontal = 12.dp)
                    .testTag("log-recent-content"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RecentLabel()
                // weight(1f) lets the chips take only the width between the label and the buttons.
                // Wider chip content scrolls horizontally instead of squeezing the buttons.
                RecentChips(
                    recent = five,
                    selectedPath = selected,
                    modifier = Modifier.weight(1f),
                    onSelectRecent = onSelect,
                    onOpenRecentFile = onOpenFile,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The strip passes a null contentPadding here, whereas the rail passes 4dp of
                    // horizontal padding.
                    HubButton(
                        text = logText("LogPage.k38820b3d"),
                        onClick = { selected?.let(onOpenFile) },
                        modifier = Modifier.testTag("log-open-file"),
                        variant = HubButtonVariant.Secondary,
                        enabled = selected != null,
                        contentPadding = null,
                    )
                    HubButton(
                        text = logText("LogPage.k031c1055"),
                        onClick = { selected?.let(onOpenFolder) },
                        modifier = Modifier.testTag("log-open-dir-recent"),
                        variant = HubButtonVariant.Secondary,
                        enabled = selected != null,
                        contentPadding = null,
                    )
                }
            }
        } else {
            // The minimum height is the strip height plus the button height plus the same-group
            // gap. This keeps room for both rows even when the content is shorter, and
            // Arrangement.Center centres the rows inside any extra height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(
                        min = (HubTokens.Log.recentStripHeight + HubTokens.Control.buttonHeight + HubTokens.SpaceSemantic.betweenSameGroup).dp,
                    )
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RecentLabel()
                    RecentChips(
                        recent = five,
                        selectedPath = selected,
                        modifier = Modifier.weight(1f),
                        onSelectRecent = onSelect,
                        onOpenRecentFile = onOpenFile,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // CenterEnd places the button pair at the right end of the second row, under the
                // chips.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        HubButton(
                            text = logText("LogPage.k38820b3d"),
                            onClick = { selected?.let(onOpenFile) },
                            modifier = Modifier.testTag("log-open-file"),
                            variant = HubButtonVariant.Secondary,
                            enabled = selected != null,
                            contentPadding = null,
                        )
                        HubButton(
                            text = logText("LogPage.k031c1055"),
                            onClick = { selected?.let(onOpenFolder) },
                            modifier = Modifier.testTag("log-open-dir-recent"),
                            variant = HubButtonVariant.Secondary,
                            enabled = selected != null,
                            contentPadding = null,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared heading used before the chips in all three layouts, except the rail at large font scales.
 */
@Composable
private fun RecentLabel() {
    val hub = LocalHubColors.current
    Text(
        text = logText("LogPage.k640799c0"),
        color = hub.text,
        fontSize = HubTokens.Font.bodySize.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Shows either a single-line placeholder or a horizontally scrolling row of chips. The caller's
 * modifier, including its weight, goes on whichever element is shown.
 */
@Composable
private fun RecentChips(
    recent: List<String>,
    selectedPath: String?,
    modifier: Modifier,
    onSelectRecent: (String) -> Unit,
    onOpenRecentFile: (String) -> Unit,
) {
    val hub = LocalHubColors.current
    // The scroll state is remembered before the branch, so it is created on every call whichever
    // branch runs.
    val scroll = rememberScrollState()
    if (recent.isEmpty()) {
        Text(
            text = logText("LogPage.k6d5073bf"),
            modifier = modifier.testTag("log-recent-empty"),
            color = hub.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    } else {
        Row(
            modifier = modifier.horizontalScroll(scroll),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            recent.forEachIndexed { index, path ->
                RecentChip(
                    path = path,
                    isSelected = path == selectedPath,
                    modifier = Modifier.testTag("log-recent-chip-$index"),
                    onSelectRecent = onSelectRecent,
                    onOpenRecentFile = onOpenRecentFile,
                )
            }
        }
    }
}

/** 单行药丸：点击选中，双击选中并打开，长按复制路径 */
@Composable
private fun RecentChip(
    path: String,
    isSelected: Boolean,
    modifier: Modifier,
    onSelectRecent: (String) -> Unit,
    onOpenRecentFile: (String) -> Unit,
) {
    val hub = LocalHubColors.current
    val clipboard = LocalClipboardManager.current
    val shape = RoundedCornerShape(HubTokens.Radius.pill.dp)

    // Modifier order matters here. clip comes before background and border so both follow the pill
    // shape. combinedClickable comes before padding so the whole pill, padding included, responds
    // to taps.
    Box(
        modifier = modifier
            .height(HubTokens.Log.recentChipHeight.dp)
            .clip(shape)
            .background(if (isSelected) hub.accentSoft else hub.surface)
            .border(1.dp, if (isSelected) hub.accent else hub.border, shape)
            .combinedClickable(
                onClick = { onSelectRecent(path) },
                onDoubleClick = {
                    onSelectRecent(path)
                    onOpenRecentFile(path)
                },
                onLongClick = {
                    clipboard.setText(AnnotatedString(path))
                },
            )
            // 仅左右留白
            .padding(horizontal = 12.dp)
            .semantics {
                // Accessibility gets the selected state and the full file name, while the visible
                // text may be the shorter date label.
                selected = isSelected
                contentDescription = logRecentFullName(path)
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = logRecentLabel(path),
            color = if (isSelected) hub.accent else hub.text,
            fontSize = HubTokens.Font.captionSize.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * For content URIs, the name comes from the decoded last path segment. Any other string is used as
 * given. Everything up to the last '/' or '\' is then dropped, along with anything up to the first
 * ':'. For example, "C:\logs\run.csv" becomes "run.csv", and the segment "primary:Logs/run.csv"
 * also becomes "run.csv". substringAfter returns the whole string when there is no ':'.
 */
fun logRecentFullName(path: String): String {
    // runCatching makes a parse failure yield null, which falls back to the raw path below.
    val uri = runCatching { Uri.parse(path) }.getOrNull()
    val documentName = uri?.takeIf { it.scheme == "content" }
        ?.lastPathSegment
        ?.let(Uri::decode)
    return (documentName ?: path)
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .substringAfter(':')
}

/**
 * Strips a trailing ".csv" and tries to read the rest as a yyyy-MM-dd_HH-mm-ss timestamp. On
 * success the label drops the year and seconds, keeping month-day and hour:minute. Any name that
 * does not match the pattern exactly is shown without its ".csv" suffix instead.
 */
fun logRecentLabel(path: String): String {
    val fileName = logRecentFullName(path)
        .removeSuffix(".csv")
    // Both formatters are built on each call. The parse pattern must match the whole name, since
    // LocalDateTime.parse rejects leftover characters and the failure falls through to fileName.
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
    return runCatching { LocalDateTime.parse(fileName, formatter) }
        .getOrNull()
        ?.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
        ?: fileName
}
