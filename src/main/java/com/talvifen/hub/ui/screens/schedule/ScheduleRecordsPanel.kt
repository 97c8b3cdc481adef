/*
 * Renders a panel listing schedule execution records in one of two shapes: a fixed-height card
 * with a footer holding clear and close buttons, or, when rail is set, a full-height strip with
 * those buttons in its top row. ScheduleRecordsPanel picks the shape and scrolls its list to the
 * last record whenever the record count changes. It hands each record to ScheduleRecordItem, which
 * resolves device and channel names through DeviceManager and TagDatabase and gets its text from
 * ScheduleFormatting. The item then draws either a stacked CompactRecordEntry or a row of
 * RecordCells whose widths match the RecordsHeaderCell header; both row kinds take their widths
 * from the RECORDS_*_COLUMN constants. Result text is coloured by record.success and gets a
 * tooltip only when its detail text is non-blank.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.scheduler.ExecutionRecord
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope

/**
 * The caller owns the record list and both callbacks; this composable only reads records and
 * forwards clicks. compact forces the stacked record layout even in a non-compact window, while
 * fillWidth and rail change sizing and where the buttons sit.
 */
@Composable
internal fun ScheduleRecordsPanel(
    records: List<ExecutionRecord>,
    lang: AppLanguage,
    devices: DeviceManager,
    tags: TagDatabase,
    onClear: () -> Unit,
    onClose: () -> Unit,
    compact: Boolean = false,
    fillWidth: Boolean = true,
    rail: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    // The compact layout applies when the window envelope is COMPACT or the caller passes compact.
    // Either one hides the column header row and switches every item to CompactRecordEntry.
    val compactRecords = LocalWindowEnvelope.current == WindowEnvelope.COMPACT || compact
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Above font scale 1, button height follows the text instead of the fixed token. It takes the
    // size-scale entry at index 2 times the line-height ratio as sp, converts it to dp through the
    // current density (which applies the font scale), and adds 16dp so an enlarged label is not
    // clipped.
    val buttonHeight = if (configuration.fontScale > 1f) {
        with(density) { (HubTokens.Font.sizeScale[2] * HubTokens.Font.lineHeightRatio).sp.toDp() + 16.dp }
    } else {
        HubTokens.Control.buttonHeight.dp
    }
    // Keyed on the count, so the effect reruns only when the size changes and then jumps to the
    // last index without animation. Replacing the list with another of equal size does not scroll.
    // The guard skips an empty list, whose lastIndex is -1.
    LaunchedEffect(records.size) {
        if (records.isNotEmpty()) listState.scrollToItem(records.lastIndex)
    }

    Surface(
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .then(if (rail) Modifier.fillMaxHeight() else Modifier.height(HubTokens.Schedule.recordsHeight.dp))
            .testTag("records-panel"),
        shape = RoundedCornerShape(HubTokens.Radius.card.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (rail) 8.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (rail) 6.dp else 8.dp),
        ) {
            // In rail mode the heading shares one row with the clear and close buttons, so nothing
            // sits below the list. Otherwise a larger heading stands alone and the buttons move to
            // the footer at the end.
            if (rail) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        scheduleTextFor("SchedulePage.k241b3c69", lang),
                        modifier = Modifier.weight(1f),
                        color = colors.text,
                        style = scheduleTextStyle(1, FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The rail and footer branches both tag their buttons "records-clear" and
                    // "records-close". Only one branch is composed at a time, so each tag appears
                    // once.
                    TextButton(
                        onClick = onClear,
                        modifier = Modifier
                            .heightIn(min = buttonHeight)
                            .scheduleFocusRing()
                            .testTag("records-clear"),
                        contentPadding = PaddingValues(horizontal = 6.dp),
                        colors = ButtonDefaults.textButtonColors(contentColor = colors.errorText),
                    ) {
                        RecordsClearLabel(lang)
                    }
                    HubButton(
                        text = scheduleTextFor("SchedulePage.k6c14bd7f", lang),
                        onClick = onClose,
                        modifier = Modifier
                            .scheduleFocusRing()
                            .testTag("records-close"),
                        variant = HubButtonVariant.Secondary,
                        height = buttonHeight,
                        contentPadding = PaddingValues(horizontal = 10.dp),
                    )
                }
            } else {
                Text(
                    scheduleTextFor("SchedulePage.k241b3c69", lang),
                    style = scheduleTextStyle(3, FontWeight.SemiBold),
                    color = colors.text,
                )
            }
            // The header row is drawn only in the wide layout, because compact entries stack their
            // fields and have no columns to label.
            if (!compactRecords) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(HubTokens.Control.buttonHeight.dp)
                        .background(colors.surfaceSunken)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each header cell repeats the width or weight of the matching RecordCell in
                    // ScheduleRecordItem, so labels line up over the data. The three outer columns
                    // are fixed and the second takes weight 1, which absorbs the remaining width.
                    RecordsHeaderCell(scheduleTextFor("SchedulePage.k89b4aa63", lang), RECORDS_TIME_COLUMN.dp, 0f)
                    RecordsHeaderCell(scheduleTextFor("SchedulePage.kf3c5b9d1", lang), null, 1f)
                    RecordsHeaderCell(scheduleTextFor("SchedulePage.kd9d98278", lang), RECORDS_ACTION_COLUMN.dp, 0f)
                    RecordsHeaderCell(scheduleTextFor("SchedulePage.k0a2c91ce", lang), RECORDS_RESULT_COLUMN.dp, 0f)
                }
            }
            // With no records, a centered placeholder takes the list's weighted space, so the
            // footer stays at the bottom just as it would below the list.
            if (records.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        scheduleTextFor("SchedulePage.k0a7a1f8d", lang),
                        color = colors.textSecondary,
                        style = scheduleTextStyle(1, FontWeight.Normal),
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    state = listState,
                ) {
                    // Each item gets the whole list only so it can tell whether it is the last
                    // one. The index also builds its "record-row-$index" test tag.
                    itemsIndexed(records) { index, record ->
                        ScheduleRecordItem(
                            index = index,
                            record = record,
                            records = records,
                            devices = devices,
                            tags = tags,
                            compactRecords = compactRecords,
                            lang = lang,
                            colors = colors,
                        )
                    }
                }
            }
            // The footer appears only outside rail mode. The weighted Spacer pushes the clear
            // button to the start and the close button to the end.
            if (!rail) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TextButton(
                        onClick = onClear,
                        modifier = Modifier
                            .heightIn(min = buttonHeight)
                            .scheduleFocusRing()
                            .testTag("records-clear"),
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        colors = ButtonDefaults.textButtonColors(contentColor = colors.errorText),
                    ) {
                        RecordsClearLabel(lang)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    HubButton(
                        text = scheduleTextFor("SchedulePage.k6c14bd7f", lang),
                        onClick = onClose,
                        modifier = Modifier
                            .scheduleFocusRing()
                            .testTag("records-close"),
                        variant = HubButtonVariant.Secondary,
                        height = buttonHeight,
                        contentPadding = PaddingValues(horizontal = 24.dp),
                    )
                }
            }
        }
    }
}

/**
 * One record: the two-line entry in the compact layout, else one row of cells under the header.
 */
@Composable
private fun ScheduleRecordItem(
    index: Int,
    record: ExecutionRecord,
    records: List<ExecutionRecord>,
    devices: DeviceManager,
    tags: TagDatabase,
    compactRecords: Boolean,
    lang: AppLanguage,
    colors: HubColors,
) {
    // The device is looked up by deviceId and the channel by the first id match among that
    // device's channels. Either name may be null, and recordChannelText receives both nullable
    // names alongside the record.
    val channelText = ScheduleFormatting.recordChannelText(
        record,
        devices.deviceById(record.deviceId)?.displayName(),
        tags.channels(record.deviceId).firstOrNull { it.id == record.channelId }?.displayName(),
        lang,
    )
    val actionText = ScheduleFormatting.recordActionText(record, lang)
    // The compact branch returns early. Its divider is drawn under every entry but the last: with
    // three records, only indexes 0 and 1 get one.
    if (compactRecords) {
        CompactRecordEntry(index, record, channelText, actionText, lang, hasDivider = index < records.lastIndex)
        return
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = HubTokens.Control.buttonHeight.dp)
            .padding(horizontal = 8.dp)
            .testTag("record-row-$index"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RecordCell(ScheduleFormatting.formatRecordTime(record.time), RECORDS_TIME_COLUMN.dp, 0f, colors.textSecondary)
        RecordCell(channelText, null, 1f, colors.text)
        RecordCell(actionText, RECORDS_ACTION_COLUMN.dp, 0f, colors.text)
        // The result cell is coloured by record.success, and the detail text goes in as a tooltip
        // that RecordCell only attaches when it is non-blank.
        RecordCell(
            ScheduleFormatting.recordResultText(record, lang), RECORDS_RESULT_COLUMN.dp, 0f,
            if (record.success) colors.successText else colors.errorText,
            tooltip = ScheduleFormatting.recordDetailText(record, lang),
        )
    }
}

/**
 * Both clear buttons share this label, so the rail and footer variants show the same text in the
 * same style.
 */
@Composable
private fun RowScope.RecordsClearLabel(lang: AppLanguage) {
    Text(scheduleTextFor("SchedulePage.k7b15e5e8", lang), style = scheduleTextStyle(1, FontWeight.Medium))
}

/**
 * Stacks time and result on the first row and channel and action on the second, with a minimum
 * height of 48dp. It reads colours from LocalHubColors rather than taking them as a parameter, so
 * it needs no HubColors argument from its caller.
 */
@Composable
internal fun CompactRecordEntry(
    index: Int,
    record: ExecutionRecord,
    channelText: String,
    actionText: String,
    lang: AppLanguage,
    hasDivider: Boolean,
) {
    val colors = LocalHubColors.current
    val color = if (record.success) colors.successText else colors.errorText
    val resultText = ScheduleFormatting.recordResultText(record, lang)
    val detailText = ScheduleFormatting.recordDetailText(record, lang)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("record-row-$index"),
        verticalArrangement = Arrangement.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The time takes the weighted space, so the result text keeps its natural width at
                // the end of the row.
                Text(
                    ScheduleFormatting.formatRecordTime(record.time),
                    modifier = Modifier.weight(1f),
                    color = colors.textSecondary,
                    style = scheduleTextStyle(1, FontWeight.Normal),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // A blank detail text draws the result plainly; otherwise the same result Text is
                // wrapped in a plain tooltip showing the detail. The tooltip state is remembered
                // inside this branch, so it exists only while there is detail to show.
                if (detailText.isBlank()) {
                    Text(
                        resultText,
                        color = color,
                        style = scheduleTextStyle(1, FontWeight.Normal),
                        maxLines = 1,
                    )
                } else {
                    val tooltipState = rememberTooltipState()
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                        tooltip = { PlainTooltip { Text(detailText) } },
                        state = tooltipState,
                    ) {
                        Text(
                            resultText,
                            color = color,
                            style = scheduleTextStyle(1, FontWeight.Normal),
                            maxLines = 1,
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Channel text may wrap to two lines before ellipsizing, while the action after
                // the spacer keeps its natural width on one line.
                Text(
                    channelText,
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    style = scheduleTextStyle(1, FontWeight.Normal),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    actionText,
                    color = colors.text,
                    style = scheduleTextStyle(1, FontWeight.Normal),
                    maxLines = 1,
                )
            }
        }
        // The divider is inset by the same 8dp as the content above it, so it spans only the text
        // area.
        if (hasDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
                    .height(1.dp)
                    .background(colors.border),
            )
        }
    }
}

/**
 * These are fixed widths in dp for the time, action and result columns, shared by header and data
 * cells; the channel column takes what remains. For example, a 600dp row minus its 16dp horizontal
 * padding leaves 584dp, and taking away 170 + 90 + 100 = 360 gives the channel 224dp. That channel
 * cell then loses 8dp more to its own padding.
 */
const val RECORDS_TIME_COLUMN = 170
const val RECORDS_ACTION_COLUMN = 90
const val RECORDS_RESULT_COLUMN = 100

/**
 * A positive weight wins over width. With weight 0 and a null width the cell gets width 0dp, so
 * its label gets no room. Labels use size-scale entry 0 and have no line limit.
 */
@Composable
private fun RowScope.RecordsHeaderCell(
    text: String,
    width: Dp?,
    weight: Float,
) {
    val colors = LocalHubColors.current
    Box(
        modifier = (if (weight > 0f) Modifier.weight(weight) else Modifier.width(width ?: 0.dp))
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = colors.textSecondary,
            style = scheduleTextStyle(0, FontWeight.Medium),
        )
    }
}

/**
 * Sizing follows the same weight-over-width rule as RecordsHeaderCell. The text is limited to one
 * line with the default clipping overflow. The shared content lambda makes the plain path and the
 * tooltip path draw the identical Text.
 */
@Composable
private fun RowScope.RecordCell(
    text: String,
    width: Dp?,
    weight: Float,
    color: Color,
    tooltip: String? = null,
) {
    val content: @Composable () -> Unit = {
        Text(
            text = text,
            color = color,
            style = scheduleTextStyle(1, FontWeight.Normal),
            maxLines = 1,
        )
    }
    Box(
        modifier = (if (weight > 0f) Modifier.weight(weight) else Modifier.width(width ?: 0.dp))
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null or blank tooltip skips the TooltipBox entirely. Only the result cell passes a
        // tooltip; the other cells rely on the null default.
        if (tooltip.isNullOrBlank()) {
            content()
        } else {
            val tooltipState = rememberTooltipState()
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = { PlainTooltip { Text(tooltip) } },
                state = tooltipState,
            ) {
                content()
            }
        }
    }
}
