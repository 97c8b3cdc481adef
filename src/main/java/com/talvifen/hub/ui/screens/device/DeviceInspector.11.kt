package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.focusable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.desktopText
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.HubTokens

/**
 * Confirmation for an irreversible reset. Initial focus goes to cancel, so a keyboard activation
 * lands on cancel rather than on reset.
 */
@Composable
private fun FactoryResetDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val colors = LocalHubColors.current
    // The reset button is never shorter than inspectorActionHeight(), even when the danger token
    // height is smaller.
    val factoryResetButtonHeight = maxOf(HubTokens.Device.dangerButtonHeight.dp, inspectorActionHeight())
    val cancelFocusRequester = remember { FocusRequester() }
    // Focus moves to the cancel button only once, on its first layout.
    val focusRequested = remember { booleanArrayOf(false) }
    // Dismissing from outside the dialog runs the same handler as cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            HubButton(
                text = desktopText("重置"),
                onClick = onConfirm,
                variant = HubButtonVariant.DangerOutline,
                height = factoryResetButtonHeight,
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .focusRequester(cancelFocusRequester)
                    .focusable()
                    .onGloballyPositioned {
                        // onGloballyPositioned runs on every layout pass. Without this flag, focus
                        // would be pulled back to cancel each time. A plain array is used so that
                        // setting the flag does not cause recomposition.
                        if (!focusRequested[0]) {
                            focusRequested[0] = true
                            cancelFocusRequester.requestFocus()
                        }
                    },
            ) {
                Text(desktopText("取消"), color = colors.text)
            }
        },
        title = {
            Text(desktopText("出厂重置"), style = MaterialTheme.typography.titleMedium, color = colors.text)
        },
        text = {
            Text(
                desktopText("将恢复设备名称、通信地址、三项策略与通道默认值。") + "\n" +
                    desktopText("此操作不可撤销，请确认设备当前不在关键任务中。"),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    )
}
