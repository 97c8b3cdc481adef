package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

// Compact status line: a colored dot for the device's online state and a single-line label.
@Composable
private fun CompactDeviceStatus(device: Device?) {
    val colors = LocalHubColors.current
    // The null branch must come first: it lets the smart cast make device.online readable in the
    // later branches.
    val dotColor = when {
        device == null -> colors.textDisabled
        device.online -> colors.success
        else -> colors.error
    }
    val label = when {
        device == null -> consoleText("ConsolePage.kf2f3e980")
        device.online -> consoleText("ConsolePage.k0373ff92")
        else -> consoleText("ConsolePage.k211357d2")
    }
    Row(
        modifier = Modifier.testTag("device-status"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(8.dp).background(dotColor, CircleShape))
        // One line with an ellipsis keeps the row from wrapping; line height is 1.25 times the
        // font size, so 14 gives 17.5sp.
        Text(
            text = label,
            color = colors.textSecondary,
            fontSize = HubTokens.Font.bodySize.sp,
            lineHeight = HubTokens.Font.bodySize.sp * 1.25f,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Pill showing the online state dot and, when a device is known, its name (or id) with the state.
@Composable
private fun DevicePill(device: Device?) {
    val colors = LocalHubColors.current
    val dotColor = when {
        device == null -> colors.textDisabled
        device.online -> colors.success
        else -> colors.error
    }
    // These use the same three keys as CompactDeviceStatus, so both views read alike.
    val state = when {
        device == null -> consoleText("ConsolePage.kf2f3e980")
        device.online -> consoleText("ConsolePage.k0373ff92")
        else -> consoleText("ConsolePage.k211357d2")
    }
    // With no device there is no name to show, so the pill carries only the state text.
    val label = if (device == null) {
        state
    } else {
        // An empty display name falls back to the device id, so the pill never shows a blank name;
        // the format key receives the name first, then the state.
        consoleArgs(consoleText("ConsolePage.kac6ba848"), device.displayName().ifEmpty { device.id }, state)
    }
    Surface(
        modifier = Modifier.height(32.dp).testTag("device-pill"),
        shape = RoundedCornerShape(HubTokens.Radius.pill.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(Modifier.size(8.dp).background(dotColor, CircleShape))
            Text(
                label,
                color = colors.textSecondary,
                fontSize = HubTokens.Font.bodySize.sp,
                lineHeight = HubTokens.Font.bodySize.sp * 1.25f,
            )
        }
    }
}
