/*
 * Draws one row of a log preview table inside a lazy list: a monospace time cell, then four value
 * cells per channel, then a thin gridline. One instance holds the row data, colors and widths that
 * every row shares, and the list calls invoke once for each index. invoke reads items[index] and
 * gets each cell's text from logPreviewCell. Selection lives in the caller's selectedRow state, so
 * at most one index is selected at a time. Hover and focus state belong to each row and are
 * remembered under the row's time string.
 */
package com.talvifen.hub.ui.screens.log

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.core.logging.CsvLogRow
import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubFonts
import com.talvifen.hub.ui.design.HubTokens

/**
 * selectedRow is owned by the caller and written here on click, so any row that reads it
 * recomposes when the selection moves.
 */
internal class PreviewRowsItem(
    private val items: List<CsvLogRow>,
    private val hub: HubColors,
    private val selectedRow: MutableState<Int?>,
    private val timeWidth: Dp,
    private val channelCount: Int,
    private val onWord: String,
    private val offWord: String,
    private val valueWidth: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within the bounds of items, or this throws IndexOutOfBoundsException.
        val row = items[index]
        // Keyed on row.time, so when a different row lands in this slot it gets a fresh
        // interaction source and focus flag instead of keeping the previous row's hover or focus.
        val rowInteractionSource = remember(row.time) { MutableInteractionSource() }
        val rowHovered by rowInteractionSource.collectIsHoveredAsState()
        val reportFocused = remember(row.time) { mutableStateOf(false) }
        val rowSelected = selectedRow.value == index
        // Selection takes priority over hover, so a selected row keeps hub.selection while the
        // pointer is over it.
        val rowBackground = when {
            rowSelected -> hub.selection
            rowHovered -> hub.surfaceSunken
            else -> Color.Transparent
        }
        val focusRingWidth = HubTokens.Control.focusRingWidth.dp

        Column(
            modifier = Modifier.testTag("log-row-$index"),
        ) {
            // The click and long-click handlers toggle selection the same way. For example, with 3
            // selected, clicking row 5 selects 5, and clicking row 5 again clears the selection to
            // null. Indication is null, so the background color is the only visual feedback.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HubTokens.Control.tableRowHeight.dp)
                    .background(rowBackground)
                    // The focus ring is only drawn while the row holds focus.
                    .then(
                        if (reportFocused.value) {
                            // Applied after background, so the ring is painted on top of the row
                            // fill.
                            Modifier.border(focusRingWidth, hub.accent)
                        } else {
                            Modifier
                        },
                    )
                    .hoverable(interactionSource = rowInteractionSource)
                    .onFocusChanged { reportFocused.value = it.hasFocus || it.isFocused }
                    .combinedClickable(
                        interactionSource = rowInteractionSource,
                        indication = null,
                        onLongClick = {
                            selectedRow.value = if (selectedRow.value == index) null else index
                        },
                        onClick = {
                            selectedRow.value = if (selectedRow.value == index) null else index
                        },
                    )
                    .semantics {
                        role = Role.Button
                        // Mirrors the same rowSelected value that picks the background, so
                        // accessibility services and visuals agree.
                        selected = rowSelected
                    }
                    .testTag("log-row-main-$index"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = row.time,
                    modifier = Modifier
                        .width(timeWidth)
                        .padding(horizontal = 8.dp),
                    color = hub.textSecondary,
                    fontSize = HubTokens.Font.captionSize.sp,
                    fontFamily = HubFonts.mono,
                    maxLines = 1,
                )
                // Emits channelCount times four cells. For example, 3 channels give 12 value boxes
                // after the time cell, and 0 channels leave only the time cell.
                for (channelIndex in 0 until channelCount) {
                    for (cellIndex in 0 until 4) {
                        val value = logPreviewCell(row, channelIndex, cellIndex, onWord, offWord)
                        Box(
                            modifier = Modifier
                                .width(valueWidth)
                                .fillMaxHeight()
                                .testTag("log-cell-$index-$channelIndex-$cellIndex")
                                .padding(horizontal = 8.dp),
                            contentAlignment = if (cellIndex == 3) {
                                // Cell 3 of each channel is start-aligned and cells 0 to 2 are
                                // end-aligned. The Box alignment and TextAlign match, so text
                                // stays on the same side whether it fits or is cut off with an
                                // ellipsis.
                                Alignment.CenterStart
                            } else {
                                Alignment.CenterEnd
                            },
                        ) {
                            Text(
                                text = value,
                                color = hub.text,
                                fontSize = HubTokens.Font.captionSize.sp,
                                fontFamily = HubFonts.mono,
                                textAlign = if (cellIndex == 3) TextAlign.Start else TextAlign.End,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            // The divider sits outside the clickable Row, so it takes no hover or selection color
            // and does not respond to clicks.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(hub.tableGridline),
            )
        }
    }
}
