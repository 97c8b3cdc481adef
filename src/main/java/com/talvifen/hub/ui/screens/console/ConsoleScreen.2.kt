package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope

// ConsoleHeader 按窗口档位排布页面标题、反馈行、全开/全关按钮与设备状态。
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ConsoleHeader(
    singleRow: Boolean,
    wideShort: Boolean,
    channels: List<Channel>,
    device: Device,
    feedback: String,
    interlockActive: Boolean,
    interlockText: String,
    canAllOn: Boolean,
    canAllOff: Boolean,
    onAllOn: () -> Unit,
    onAllOff: () -> Unit
) {
    val colors = LocalHubColors.current
    // 四种布局：单行、宽短、紧凑、宽高。
    val envelope = LocalWindowEnvelope.current
    val compact = envelope == WindowEnvelope.COMPACT
    // dense：反馈框改用按行高推导的最小高度。
    val dense = compact || wideShort
    val buttonHeight = consoleButtonHeight(wideShort)
    val titleBlock: @Composable (Boolean) -> Unit = { showSubtitle ->
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = consoleText("ConsolePage.k80959ffa"),
                color = colors.text,
                fontSize = HubTokens.Font.pageTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (HubTokens.Font.pageTitleSize * 1.2f).sp,
                maxLines = if (wideShort) 1 else Int.MAX_VALUE,
                overflow = if (wideShort) TextOverflow.Ellipsis else TextOverflow.Clip
            )
            if (showSubtitle) {
                Text(
                    text = consoleText("ConsolePage.kf5b94c23"),
                    color = colors.textSecondary,
                    fontSize = HubTokens.Font.bodySize.sp,
                    lineHeight = (HubTokens.Font.bodySize * 1.25f).sp
                )
            }
        }
    }
    // The box is placed even when feedback is empty, so its height stays reserved and the rows
    // below do not jump when a message appears or clears.
    val feedbackBox: @Composable () -> Unit = {
        // dense 档按行高推导最小高度，其余档固定高度。
        val density = LocalDensity.current
        val minHeight = if (dense) {
            // In dense layouts the minimum height is in sp converted to dp, so it grows with the
            // user's font scale. Other layouts use a fixed dp height that does not scale: if
            // bodySize were 14, it is 17.5.dp at every font scale.
            with(density) {
                (HubTokens.Font.bodySize * HubTokens.Font.lineHeightRatio)
                    .sp.toDp()
            }
        } else {
            (HubTokens.Font.bodySize * 1.25f).dp
        }
        Box(
            modifier = if (dense) Modifier.heightIn(min = minHeight) else Modifier.height(minHeight),
            contentAlignment = Alignment.TopStart
        ) {
            // An empty feedback string draws no Text, leaving only the reserved space.
            if (feedback.isNotEmpty()) {
                // wideShort 时单行省略。
                Text(
                    text = feedback,
                    color = colors.accent,
                    fontSize = HubTokens.Font.bodySize.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = (HubTokens.Font.bodySize * 1.25f).sp,
                    maxLines = if (wideShort) 1 else Int.MAX_VALUE,
                    overflow = if (wideShort) TextOverflow.Ellipsis else TextOverflow.Clip,
                    modifier = Modifier.testTag("feedback")
                )
            }
        }
    }
    val allOnButton: @Composable () -> Unit = {
        // 全开不可用且互锁生效时，以互锁说明作为无障碍名称。
        val allOnSemantics = Modifier.semantics {
            // The interlock text replaces the accessible name only while the button is disabled
            // and the interlock is active. Otherwise the button keeps its own label.
            if (!canAllOn && interlockActive) contentDescription = interlockText
        }
        HubButton(
            text = consoleText("ConsolePage.kce14b3eb"),
            onClick = onAllOn,
            modifier = Modifier.testTag("all-on").then(allOnSemantics),
            variant = HubButtonVariant.Secondary,
            enabled = canAllOn,
            height = buttonHeight,
            contentPadding = consoleButtonContentPadding
        )
    }
    val allOffButton: @Composable () -> Unit = {
        HubButton(
            text = consoleText("ConsolePage.k9e65af80"),
            onClick = onAllOff,
            modifier = Modifier.testTag("all-off"),
            variant = HubButtonVariant.DangerOutline,
            enabled = canAllOff,
            height = buttonHeight,
            contentPadding = consoleButtonContentPadding
        )
    }
    val actions: @Composable () -> Unit = {
        allOnButton()
        Spacer(Modifier.width(8.dp))
        allOffButton()
    }
    // Branch order decides precedence: singleRow wins even when wideShort or compact is also true,
    // and wideShort wins over compact.
    if (singleRow) {
        // 单行：标题、反馈、设备胶囊与按钮同一行。
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            titleBlock(true)
            // The weighted spacer pushes the feedback, device pill and buttons to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            feedbackBox()
            Spacer(Modifier.width(12.dp))
            DevicePill(device)
            Spacer(Modifier.width(12.dp))
            actions()
        }
    } else if (wideShort) {
        // 宽短：标题、状态、总线摘要与按钮在 FlowRow 中换行，反馈在下方。
        Column(Modifier.fillMaxWidth()) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The subtitle is dropped here to keep the wide-short header low. The title is
                // also limited to one ellipsized line in this layout.
                titleBlock(false)
                CompactDeviceStatus(device)
                ConsoleBusSummaryInline(device, channels)
                // Wrapping both buttons in one Row makes them a single FlowRow item, so they
                // always wrap together and never split across lines.
                Row(verticalAlignment = Alignment.CenterVertically) { actions() }
            }
            feedbackBox()
        }
    } else if (compact) {
        // 紧凑：标题 → 状态 → 按钮（FlowRow 可换行）→ 反馈。
        Column(Modifier.fillMaxWidth()) {
            titleBlock(true)
            Spacer(Modifier.height(8.dp))
            CompactDeviceStatus(device)
            Spacer(Modifier.height(4.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Here each button is its own FlowRow item, so on narrow widths the all-off button
                // can wrap below all-on.
                allOnButton()
                allOffButton()
            }
            Spacer(Modifier.height(4.dp))
            feedbackBox()
        }
    } else {
        // 宽高：标题、设备胶囊与按钮行、反馈依次排列。
        Column(Modifier.fillMaxWidth()) {
            titleBlock(true)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                DevicePill(device)
                Spacer(Modifier.weight(1f))
                actions()
            }
            Spacer(Modifier.height(8.dp))
            feedbackBox()
        }
    }
}
