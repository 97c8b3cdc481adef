package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.firmwareText
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.desktopText
import com.talvifen.hub.ui.design.LocalHubColors

// Maintenance section of the device inspector: firmware update, locate,
// progress and factory-reset controls.
@Composable
private fun MaintenanceSection(
    device: Device,
    enabled: Boolean,
    blinking: Boolean,
    progress: WorkspaceProgress?,
    state: FirmwareUiState?,
    onLocate: () -> Unit,
    onFirmware: () -> Unit,
    onCancelFirmware: () -> Unit,
    onFactoryReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalHubColors.current
    val lang = LocalAppLanguage.current
    val actionHeight = inspectorActionHeight()
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(desktopText("维护"))
        // Firmware update and locate share one row.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled while any firmware state exists, including a finished or failed one, so a
            // new update cannot start until that state is cleared; non-CDC devices never enable
            // it.
            HubButton(
                desktopText("固件升级"),
                onClick = onFirmware,
                modifier = Modifier.testTag("firmware-button"),
                variant = HubButtonVariant.Secondary,
                enabled = enabled && device.isCdc && state == null,
                height = actionHeight,
            )
            LocateButton(blinking, enabled, actionHeight, onLocate)
        }
        // Explains why the firmware button is disabled for this device.
        if (!device.isCdc) {
            Text(desktopText("固件升级仅支持 USB CDC 连接"), color = c.textDisabled, style = MaterialTheme.typography.bodySmall)
        }
        if (blinking) {
            Text(desktopText("再次点击停止闪烁"), color = c.accent, style = MaterialTheme.typography.bodySmall)
        }
        if (state != null) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Running and AwaitingReconnect always use the secondary color even when ok is
                // false; the error color applies only to other phases.
                Text(
                    firmwareText(state, lang),
                    color = if (!state.ok && state.phase != FirmwarePhase.Running && state.phase != FirmwarePhase.AwaitingReconnect) c.errorText else c.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (state.phase == FirmwarePhase.Running || state.phase == FirmwarePhase.AwaitingReconnect) {
                    // Percent is 0–100, so 45 becomes 0.45; while awaiting reconnect the bar is
                    // held full at 1f.
                    DeterminateProgressBar(
                        if (state.phase == FirmwarePhase.AwaitingReconnect) 1f else state.percent / 100f,
                    )
                }
                if (state.canCancel) {
                    // Stays enabled even when the section is disabled, so an update in progress
                    // can still be cancelled.
                    HubButton(
                        desktopText("取消"),
                        onClick = onCancelFirmware,
                        modifier = Modifier.testTag("firmware-cancel"),
                        variant = HubButtonVariant.Secondary,
                        enabled = true,
                        height = actionHeight,
                    )
                }
            }
        }
        // A null progress hides this block, like any kind other than FactoryReset.
        if (progress?.kind == ProgressKind.FactoryReset) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(desktopText("正在重置设备…"), color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                ProgressBar()
            }
        }
        GroupDivider()
        DangerZone(enabled, onFactoryReset)
    }
}
