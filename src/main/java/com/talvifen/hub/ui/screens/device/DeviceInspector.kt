package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.Device
import com.talvifen.hub.transport.WifiSettings
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopText

/**
 * The device inspector card. It keeps the editable draft, focus and dirty state for the
 * device, runs the effects that keep those drafts in step with the device and saved Wi-Fi
 * settings, and lays out the config, info and maintenance sections.
 */
@Composable
fun DeviceInspector(
    device: Device,
    online: Boolean,
    blinking: Boolean,
    progress: WorkspaceProgress?,
    settings: WifiSettings?,
    wifiSaving: Boolean,
    firmware: FirmwareUiState?,
    commitName: (String) -> FieldCommitOutcome,
    commitAddress: (String) -> FieldCommitOutcome,
    onSetInterlock: (Boolean) -> Unit,
    onSetKeyLock: (Boolean) -> Unit,
    onSetPowerSave: (Boolean) -> Unit,
    onToggleLocate: () -> Unit,
    onFirmwareUpgrade: () -> Unit,
    onCancelFirmware: () -> Unit,
    onWifiEditingChanged: (Boolean) -> Unit,
    onSaveWifi: (String, String, Boolean) -> Unit,
    onFactoryReset: () -> Unit,
    onNotify: (String) -> Unit,
    onClose: (() -> Unit)? = null,
    wideShort: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    // Every draft, focus, error and dialog flag here is keyed on device.id, so switching to
    // another device drops any unsaved edits and starts again from that device's values.
    var nameDraft by remember(device.id) { mutableStateOf(device.name) }
    var addressDraft by remember(device.id) { mutableStateOf(device.address) }
    var nameFocused by remember(device.id) { mutableStateOf(false) }
    var addressFocused by remember(device.id) { mutableStateOf(false) }
    var addressError by remember(device.id) { mutableStateOf<String?>(null) }
    var confirmReset by remember(device.id) { mutableStateOf(false) }

    // Starts empty when there are no saved settings.
    var ssidDraft by remember(device.id) { mutableStateOf(settings?.ssid ?: "") }
    var passwordDraft by remember(device.id) { mutableStateOf(settings?.password ?: "") }
    // Set by typing in the field, not by focus; saveWifi passes them on as the "edited" argument.
    var ssidDirty by remember(device.id) { mutableStateOf(false) }
    var passwordDirty by remember(device.id) { mutableStateOf(false) }
    var ssidFocused by remember(device.id) { mutableStateOf(false) }
    var passwordFocused by remember(device.id) { mutableStateOf(false) }
    var passwordVisible by remember(device.id) { mutableStateOf(false) }
    val wifiEditable = online && device.isCdc

    // Hides the password again once Wi-Fi editing is unavailable, either because the device went
    // offline or because it is not CDC.
    LaunchedEffect(wifiEditable) { if (!wifiEditable) passwordVisible = false }

    // Wi-Fi drafts follow the saved settings only while neither field is focused or edited. The
    // dirty flags are cleared only when device.id changes, so after one edit the drafts stop
    // following settings for this device.
    LaunchedEffect(device.id, settings, ssidFocused, passwordFocused, ssidDirty, passwordDirty) {
        if (!ssidFocused && !passwordFocused && !ssidDirty && !passwordDirty) {
            ssidDraft = settings?.ssid ?: ""
            passwordDraft = settings?.password ?: ""
        }
    }

    // Tells the caller whether either Wi-Fi field holds focus. This also runs once on first
    // composition, reporting false.
    LaunchedEffect(ssidFocused, passwordFocused) {
        onWifiEditingChanged(ssidFocused || passwordFocused)
    }

    // These strings are resolved here in the composable body so the plain submit functions below
    // can use them.
    val nameSavedMessage = desktopText("已保存")
    val writtenDisconnected = desktopText("设备离线，写入失败")
    val nameNotSaved = desktopText("名称未保存：设备当前离线。请检查连接后重试。")

    // The name draft picks up outside changes to device.name only while the field is unfocused, so
    // an update never overwrites text being typed.
    LaunchedEffect(device.id, device.name, nameFocused) {
        if (!nameFocused) nameDraft = device.name
    }
    LaunchedEffect(device.id, device.address, addressFocused) {
        if (!addressFocused) addressDraft = device.address
    }

    // Every outcome except Success puts the draft back to device.name. On Success the draft is
    // kept, and the effect above replaces it once the field loses focus.
    fun submitName() {
        when (commitName(nameDraft)) {
            FieldCommitOutcome.Success -> onNotify(nameSavedMessage)
            FieldCommitOutcome.ResetToSaved -> nameDraft = device.name
            FieldCommitOutcome.Disconnected -> {
                nameDraft = device.name
                onNotify(writtenDisconnected)
            }
            FieldCommitOutcome.OfflineSaved -> {
                nameDraft = device.name
                onNotify(nameNotSaved)
            }
        }
    }

    // Unlike the name, OfflineSaved shows an inline field error instead of a notice. The error
    // stays until a later Success or the next keystroke.
    fun submitAddress() {
        when (commitAddress(addressDraft)) {
            FieldCommitOutcome.Success -> {
                addressError = null
                onNotify(nameSavedMessage)
            }
            FieldCommitOutcome.Disconnected -> {
                addressDraft = device.address
                onNotify(writtenDisconnected)
            }
            FieldCommitOutcome.OfflineSaved -> {
                addressError = writtenDisconnected
                addressDraft = device.address
            }
            FieldCommitOutcome.ResetToSaved -> addressDraft = device.address
        }
    }

    fun saveWifi() {
        // The third argument is true if either field was typed in since this device was selected.
        onSaveWifi(ssidDraft, passwordDraft, passwordDirty || ssidDirty)
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(HubDimens.cardRadius),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("device-inspector-scroll"),
        ) {
            // Two columns split about 52/48, since 1.1 / (1.1 + 1.0) ≈ 0.52. The config column is
            // on the left and info plus maintenance are on the right. Both branches must pass the
            // same callbacks to DeviceConfigSection.
            if (wideShort) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier.weight(1.1f).testTag("device-inspector-config-column"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        DeviceConfigSection(
                            device = device, online = online, wifiSaving = wifiSaving,
                            nameDraft = nameDraft, addressDraft = addressDraft, addressError = addressError,
                            ssidDraft = ssidDraft, passwordDraft = passwordDraft, passwordVisible = passwordVisible,
                            onNameChange = { nameDraft = it }, onAddressChange = { addressDraft = it; addressError = null },
                            onSsidChange = { ssidDraft = it; ssidDirty = true }, onPasswordChange = { passwordDraft = it; passwordDirty = true },
                            onPasswordVisibleChange = { passwordVisible = it },
                            onNameFocusChange = { nameFocused = it }, onAddressFocusChange = { addressFocused = it },
                            onSsidFocusChange = { ssidFocused = it }, onPasswordFocusChange = { passwordFocused = it },
                            onSubmitName = { submitName() }, onSubmitAddress = { submitAddress() }, onSaveWifi = { saveWifi() },
                            onSetInterlock = onSetInterlock, onSetKeyLock = onSetKeyLock, onSetPowerSave = onSetPowerSave,
                            onClose = onClose,
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1.0f).testTag("device-inspector-info-column"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        DeviceInfoSection(device = device)
                        GroupDivider()
                        MaintenanceSection(
                            device = device, online = online, blinking = blinking, progress = progress,
                            firmware = firmware, onToggleLocate = onToggleLocate,
                            onFirmwareUpgrade = onFirmwareUpgrade, onCancelFirmware = onCancelFirmware,
                            onResetRequest = { confirmReset = true },
                        )
                    }
                }
            } else {
                DeviceConfigSection(
                    device = device, online = online, wifiSaving = wifiSaving,
                    nameDraft = nameDraft, addressDraft = addressDraft, addressError = addressError,
                    ssidDraft = ssidDraft, passwordDraft = passwordDraft, passwordVisible = passwordVisible,
                    onNameChange = { nameDraft = it }, onAddressChange = { addressDraft = it; addressError = null },
                    onSsidChange = { ssidDraft = it; ssidDirty = true }, onPasswordChange = { passwordDraft = it; passwordDirty = true },
                    onPasswordVisibleChange = { passwordVisible = it },
                    onNameFocusChange = { nameFocused = it }, onAddressFocusChange = { addressFocused = it },
                    onSsidFocusChange = { ssidFocused = it }, onPasswordFocusChange = { passwordFocused = it },
                    onSubmitName = { submitName() }, onSubmitAddress = { submitAddress() }, onSaveWifi = { saveWifi() },
                    onSetInterlock = onSetInterlock, onSetKeyLock = onSetKeyLock, onSetPowerSave = onSetPowerSave,
                    onClose = onClose,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
                GroupDivider()
                DeviceInfoSection(device = device, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                GroupDivider()
                MaintenanceSection(
                    device = device, online = online, blinking = blinking, progress = progress,
                    firmware = firmware, onToggleLocate = onToggleLocate,
                    onFirmwareUpgrade = onFirmwareUpgrade, onCancelFirmware = onCancelFirmware,
                    onResetRequest = { confirmReset = true },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            // This sits inside the scrolling column, so the last section can scroll clear of the
            // navigation bar.
            Spacer(Modifier.fillMaxWidth().windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }

    // The dialog sits outside the Surface. Confirm clears the flag before calling onFactoryReset,
    // so the dialog closes even if the reset takes time.
    if (confirmReset) {
        FactoryResetDialog(onConfirm = { confirmReset = false; onFactoryReset() }, onDismiss = { confirmReset = false })
    }
}
