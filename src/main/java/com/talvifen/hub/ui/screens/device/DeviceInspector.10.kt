package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.hubActionButtonHeight
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopText

@Composable
private fun DeterminateProgressBar(progress: Float) {
    val colors = LocalHubColors.current
    val progressHeight = HubTokens.Device.progressHeight.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(progressHeight)
            .background(colors.surfaceSunken, RoundedCornerShape(1.dp))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(progressHeight)
                .background(colors.accent, RoundedCornerShape(1.dp))
        )
    }
}

@Composable
private fun ProgressBar() {
    val colors = LocalHubColors.current
    val progressHeight = HubTokens.Device.progressHeight.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(progressHeight)
            .background(colors.surfaceSunken, RoundedCornerShape(1.dp))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .height(progressHeight)
                .background(colors.accent, RoundedCornerShape(1.dp))
        )
    }
}

/**
 * Inspector actions take their height from the shared hub button height, keeping rows aligned.
 */
@Composable
private fun inspectorActionHeight(): Dp = hubActionButtonHeight()

@Composable
private fun DangerZone(enabled: Boolean, onFactoryReset: () -> Unit) {
    val colors = LocalHubColors.current
    val actionHeight = inspectorActionHeight()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(HubDimens.cardRadius),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.error)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                desktopText("危险区"),
                color = colors.errorText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                desktopText("将恢复设备名称、通信地址、三项策略与通道默认值。"),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            HubButton(
                text = desktopText("出厂重置"),
                onClick = onFactoryReset,
                modifier = Modifier.testTag("factory-reset-button"),
                variant = HubButtonVariant.DangerOutline,
                enabled = enabled,
                height = maxOf(HubTokens.Device.dangerButtonHeight.dp, actionHeight)
            )
        }
    }
}
