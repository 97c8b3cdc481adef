/*
 * Draws device channels as tiles in a grid, each with a two-digit number, a colour strip, the
 * channel id, an online label and two default-value rows for power and data. ChannelTileGrid
 * splits the list into rows of `columns`, gives each tile a running index and its sync flag, and
 * binds the channel id into the callbacks. DeviceChannelTile decides whether its rows can be
 * edited and passes each value to DefaultValueRow. The tiles keep no state of their own: a
 * checkbox shows the channel's field until the caller supplies an updated Channel.
 */
package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.Channel
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopText
import java.util.Locale

/**
 * Callbacks receive only the new Boolean, so the caller must already know which channel the tile
 * belongs to. `index` is zero-based and drives both the shown number and the strip colour.
 */
@Composable
fun DeviceChannelTile(
    channel: Channel,
    index: Int,
    editable: Boolean,
    synced: Boolean = true,
    onDefaultPowerChange: (Boolean) -> Unit,
    onDefaultDataChange: (Boolean) -> Unit,
    dense: Boolean = false,
    modifier: Modifier = Modifier
) {
    val colors = LocalHubColors.current
    // Editing needs both the caller's `editable` and an online channel, so an offline channel's
    // checkboxes stay disabled even in edit mode.
    val rowEnabled = editable && channel.online

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(HubDimens.cardRadius),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border)
    ) {
        // Dense mode shrinks the inner padding from 16dp to 12dp, matching the grid's dense
        // spacing.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(if (dense) 12.dp else 16.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 20.dp)
                    .testTag("tile-${channel.id}-header"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .width(28.dp)
                        .heightIn(min = 20.dp)
                        .background(colors.accentSoft, RoundedCornerShape(HubDimens.controlRadius)),
                    contentAlignment = Alignment.Center
                ) {
                    // The number is shown one-based with at least two digits: index 0 gives "01",
                    // index 11 gives "12", and index 99 gives "100". Locale.US keeps the digits
                    // ASCII whatever the device locale.
                    Text(
                        text = String.format(Locale.US, "%02d", index + 1),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.accent,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.width(8.dp))
                // A thin strip whose colour is picked by `colors.trace` from the same index, so
                // each position gets its own colour.
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(16.dp)
                        .background(colors.trace(index), RoundedCornerShape(1.dp))
                )
                Spacer(Modifier.width(8.dp))
                Text(channel.id, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = colors.text)
                // The weighted spacer pushes the online/offline label to the right edge of the
                // header.
                Spacer(Modifier.weight(1f))
                Text(
                    text = desktopText(if (channel.online) "在线" else "离线"),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (channel.online) colors.successText else colors.errorText
                )
            }

            // An offline tile gets an extra line explaining why the rows below are disabled.
            if (!channel.online) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = desktopText("通道离线，暂不可修改"),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.errorText
                )
            }

            Spacer(Modifier.height(12.dp))
            ChannelDivider(testTag = "tile-${channel.id}-divider")
            Spacer(Modifier.height(8.dp))

            // The accessibility description mirrors the visible status text. When the value is not
            // synced it announces that state instead of on/off, even though the checkbox still
            // shows `defaultPowerOn`.
            DefaultValueRow(
                label = desktopText("上电"),
                on = channel.defaultPowerOn,
                synced = synced,
                enabled = rowEnabled,
                description = "${channel.id} ${desktopText("上电")}默认值，${
                    if (!synced) desktopText("未同步") else desktopText(if (channel.defaultPowerOn) "已接通" else "未接通")
                }",
                testTag = "tile-${channel.id}-power",
                onChange = onDefaultPowerChange
            )
            ChannelDivider(testTag = "tile-${channel.id}-row-divider")
            DefaultValueRow(
                label = desktopText("数据"),
                on = channel.defaultDataOn,
                synced = synced,
                enabled = rowEnabled,
                description = "${channel.id} ${desktopText("数据")}默认值，${
                    if (!synced) desktopText("未同步") else desktopText(if (channel.defaultDataOn) "已接通" else "未接通")
                }",
                testTag = "tile-${channel.id}-data",
                onChange = onDefaultDataChange
            )
        }
    }
}

/**
 * Full-width 1dp rule in the border colour. The test tag is attached only when one is given, so
 * callers passing null get an untagged node.
 */
@Composable
private fun ChannelDivider(testTag: String? = null) {
    val colors = LocalHubColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.border)
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
    )
}

/**
 * One label, status and checkbox line at the fixed button height. `on` drives the checkbox, while
 * `synced` and `enabled` only change the status text and the colours.
 */
@Composable
private fun DefaultValueRow(
    label: String,
    on: Boolean,
    synced: Boolean,
    enabled: Boolean,
    description: String,
    testTag: String,
    onChange: (Boolean) -> Unit
) {
    val colors = LocalHubColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HubDimens.buttonHeight),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
            color = if (enabled) colors.text else colors.textDisabled
        )
        // The unsynced check comes first, so a stale value reads as unsynced even when `on` is
        // true.
        Text(
            text = desktopText(
                when {
                    !synced -> "未同步"
                    on -> "已接通"
                    else -> "未接通"
                }
            ),
            style = MaterialTheme.typography.bodySmall,
            color = when {
                // Disabled wins over every other state, so an offline but unsynced row is greyed
                // rather than shown in the secondary colour.
                !enabled -> colors.textDisabled
                !synced -> colors.textSecondary
                on -> colors.successText
                else -> colors.textSecondary
            }
        )
        Spacer(Modifier.width(8.dp))
        // The checkbox is sized to the minimum hit area and nudged 6dp right so its larger touch
        // box lines up with the row's edge.
        Checkbox(
            checked = on,
            onCheckedChange = onChange,
            modifier = Modifier
                .offset(x = 6.dp)
                .size(HubDimens.hitAreaMin)
                .testTag(testTag)
                .semantics { contentDescription = description },
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = colors.accent,
                uncheckedColor = colors.textSecondary,
                disabledCheckedColor = colors.textDisabled,
                disabledUncheckedColor = colors.textDisabled
            )
        )
    }
}

/**
 * `isSynced` defaults to true for every id, so callers without sync tracking never see the
 * unsynced state.
 */
@Composable
fun ChannelTileGrid(
    channels: List<Channel>,
    editable: Boolean,
    isSynced: (String) -> Boolean = { true },
    onDefaultPowerChange: (String, Boolean) -> Unit,
    onDefaultDataChange: (String, Boolean) -> Unit,
    columns: Int = 2,
    dense: Boolean = false,
    modifier: Modifier = Modifier
) {
    // `chunked` rejects a non-positive size, so the check fails early with its own message.
    require(columns > 0) { "columns 必须为正数" }
    val spacing = if (dense) 12.dp else 16.dp

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing)
    ) {
        // Rows use the tallest tile's intrinsic height, with tiles top-aligned inside. With 5
        // channels and 2 columns the chunks are [0,1], [2,3] and [4].
        channels.chunked(columns).forEachIndexed { rowIndex, rowChannels ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top
            ) {
                rowChannels.forEachIndexed { colIndex, channel ->
                    val index = rowIndex * columns + colIndex
                    // Each tile takes an equal weight, so all tiles in a row share its width
                    // evenly after spacing.
                    DeviceChannelTile(
                        channel = channel,
                        index = index,
                        editable = editable,
                        synced = isSynced(channel.id),
                        onDefaultPowerChange = { onDefaultPowerChange(channel.id, it) },
                        onDefaultDataChange = { onDefaultDataChange(channel.id, it) },
                        dense = dense,
                        modifier = Modifier.weight(1f)
                    )
                }
                // Pad a short last row so tiles keep the same width
                repeat(columns - rowChannels.size) {
                    // For the last row of 5 channels in 2 columns, one spacer fills the empty
                    // slot, so the single tile keeps half the width.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
