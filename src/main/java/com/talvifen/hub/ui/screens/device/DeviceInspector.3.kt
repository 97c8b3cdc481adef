package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopText

/**
 * Stateless section: every field value, visibility flag and change is owned by the caller through
 * these callbacks. When editable is false, all inputs and policy switches are disabled.
 */
@Composable
private fun DeviceConfigSection(
    device: Device, editable: Boolean, wifiBusy: Boolean, name: String, address: String, addressHint: String?, ssid: String, wifiPassword: String,
    passwordVisible: Boolean, onNameChange: (String) -> Unit, onAddressChange: (String) -> Unit, onSsidChange: (String) -> Unit, onWifiPasswordChange: (String) -> Unit,
    onPasswordVisibleChange: (Boolean) -> Unit, onNameFocusChange: (Boolean) -> Unit, onAddressFocusChange: (Boolean) -> Unit, onSsidFocusChange: (Boolean) -> Unit,
    onWifiPasswordFocusChange: (Boolean) -> Unit, onNameDone: () -> Unit, onAddressDone: () -> Unit, onSaveWifi: () -> Unit, onInterlockChange: (Boolean) -> Unit,
    onKeyLockChange: (Boolean) -> Unit, onPowerSaveChange: (Boolean) -> Unit, onClose: (() -> Unit)?, modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    val actionHeight = inspectorActionHeight()
    // WiFi settings can only be edited over a CDC serial connection
    val wifiEditable = editable && device.isCdc()
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionTitle(desktopText("设备配置"))
            Spacer(Modifier.weight(1f))
            // The close button appears only when the caller supplies onClose.
            if (onClose != null) HubButton(desktopText("关闭"), onClose, variant = HubButtonVariant.Text, minHeight = actionHeight)
        }
        // Shown whenever editable is false; the fields below still render their values.
        if (!editable) Text(desktopText("设备离线，暂不可编辑"), color = colors.textDisabled, style = MaterialTheme.typography.bodySmall)
        DeviceTextField(desktopText("显示名称"), name, editable, null, placeholder = desktopText("未命名设备"), testTag = "device-name-field", onValueChange = onNameChange, onDone = onNameDone, onFocusChange = onNameFocusChange)
        DeviceTextField(desktopText("通信地址"), address, editable, addressHint?.let { desktopText(it) }, "0x00", "device-address-field", onValueChange = onAddressChange, onDone = onAddressDone, onFocusChange = onAddressFocusChange)
        // Done on the SSID and password fields does nothing; WiFi values are only sent through the
        // save button below.
        DeviceTextField(desktopText("WiFi SSID"), ssid, wifiEditable, null, placeholder = desktopText("未配置"), testTag = "device-wifi-ssid", onValueChange = onSsidChange, onDone = {}, onFocusChange = onSsidFocusChange)
        // Label and description name the action the toggle will take next, not the current state.
        val passwordLabel = desktopText(if (passwordVisible) "隐藏" else "显示")
        val passwordDescription = desktopText(if (passwordVisible) "隐藏密码" else "显示密码")
        DeviceTextField(
            desktopText("WiFi 密码"),
            wifiPassword,
            wifiEditable,
            null,
            placeholder = desktopText("未配置"),
            testTag = "device-wifi-password",
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailing = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Turns off Material3's minimum touch-target padding so the toggle keeps its
                    // own size inside the field's trailing slot instead of being padded out and
                    // making the password field taller.
                    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                        PasswordToggle(
                            description = passwordDescription,
                            visible = passwordVisible,
                            enabled = wifiEditable,
                            onVisibleChange = onPasswordVisibleChange,
                        )
                    }
                    Text(
                        passwordLabel,
                        color = if (wifiEditable) colors.textSecondary else colors.textDisabled,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            onValueChange = onWifiPasswordChange,
            onDone = {},
            onFocusChange = onWifiPasswordFocusChange,
        )
        // Disabled while wifiBusy so a save in progress can't be sent again, and whenever WiFi
        // fields are read-only.
        HubButton(desktopText("保存 WiFi"), onSaveWifi, Modifier.fillMaxWidth().testTag("device-wifi-save"), HubButtonVariant.Secondary, wifiEditable && !wifiBusy, actionHeight)
        // Explains the read-only WiFi fields for non-CDC devices, whether or not the device is
        // editable.
        if (!device.isCdc()) Text(desktopText("WiFi 配置仅支持 CDC 串口连接"), color = colors.textDisabled, style = MaterialTheme.typography.bodySmall)
        PolicyRow(desktopText("单路互锁"), desktopText("开启后，同一时间只允许一个通道通电。"), device.interlockEnabled, editable, "policy-interlock", onInterlockChange)
        // Key lock only applies to devices with physical keys, so the row is left out otherwise.
        if (device.hasPhysicalKeys) {
            PolicyRow(desktopText("面板按键锁定"), desktopText("开启后，机身按键不可用。"), device.keyLockEnabled, editable, "policy-keylock", onKeyLockChange)
        }
        PolicyRow(desktopText("断电状态保持"), desktopText("重新上电时恢复到断电前的状态。"), device.powerSaveEnabled, editable, "policy-powersave", onPowerSaveChange)
    }
}
