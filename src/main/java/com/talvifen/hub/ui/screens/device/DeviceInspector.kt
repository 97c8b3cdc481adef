/*
 * Renders the device inspector card: an editable form for name, address, Wi-Fi and policy
 * switches, a read-only information block, and maintenance controls for firmware upgrade, locate
 * and factory reset. DeviceInspector owns every draft, focus and dirty flag, keyed to device.id,
 * and passes values and callbacks down to stateless section composables. A blur or IME Done in
 * DeviceTextField triggers submitName or submitAddress. Those helpers turn a FieldCommitOutcome
 * into an updated or rolled-back draft, an inline error and a notice through onNotify. Wi-Fi
 * drafts follow the saved settings until edited and are sent only by the save button, and factory
 * reset runs only after FactoryResetDialog confirms it.
 */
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
import androidx.compose.runtime.MutableState
import com.talvifen.hub.ui.DeviceFieldError
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.strings
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.firmwareText
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Switch
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Dp
import com.talvifen.hub.ui.design.HubFonts
import androidx.compose.ui.text.font.FontWeight
import com.talvifen.hub.ui.components.hubActionButtonHeight
import com.talvifen.hub.ui.design.HubTokens
import androidx.compose.foundation.focusable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * The device inspector card. It keeps the editable draft, focus and dirty state for the
 * device, runs the effects that keep those drafts in step with the device and saved Wi-Fi
 * settings, and lays out the config, info and maintenance sections.
 */
@Composable
internal fun DeviceInspector(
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
    // Every draft, focus, error and dialog flag below is remembered with device.id as key.
    // Switching to another device throws the old values away and seeds fresh ones from the new
    // device and settings, so half-typed edits for one device never carry over to the next.
    val colors = LocalHubColors.current
    // The name and address states are kept as MutableState objects as well as delegated vars. The
    // top-level submitName and submitAddress helpers need the state object itself to read the
    // draft and write back the applied or rolled-back value.
    val nameState = remember(device.id) { mutableStateOf(device.name) }
    var nameDraft by nameState
    val addressState = remember(device.id) { mutableStateOf(device.address) }
    var addressDraft by addressState
    var nameFocused by remember(device.id) { mutableStateOf(false) }
    var addressFocused by remember(device.id) { mutableStateOf(false) }
    // Inline error under the address field; null hides it. Only submitAddress sets it. A
    // successful or unchanged commit clears it, and so does any edit of the address text.
    val addressErrorState = remember(device.id) { mutableStateOf<String?>(null) }
    var addressError by addressErrorState
    // Controls whether FactoryResetDialog is shown. The maintenance section's reset button only
    // sets this flag, so the device is never reset without going through the confirm step.
    var confirmReset by remember(device.id) { mutableStateOf(false) }

    // Wi-Fi drafts start from the saved settings, or empty when settings is null. The dirty flags
    // are set on the first keystroke in each field, and nothing in this function clears them, so
    // they stay true until device.id changes and the remembered values are recreated.
    var ssidDraft by remember(device.id) { mutableStateOf(settings?.ssid ?: "") }
    var passwordDraft by remember(device.id) { mutableStateOf(settings?.password ?: "") }
    var ssidDirty by remember(device.id) { mutableStateOf(false) }
    var passwordDirty by remember(device.id) { mutableStateOf(false) }
    var ssidFocused by remember(device.id) { mutableStateOf(false) }
    var passwordFocused by remember(device.id) { mutableStateOf(false) }
    var passwordVisible by remember(device.id) { mutableStateOf(false) }
    // Wi-Fi fields need both a live connection and a CDC link. DeviceConfigSection derives the
    // same value again from editable and device.isCdc for the controls themselves.
    val wifiEditable = online && device.isCdc

    // When the Wi-Fi fields become read-only, the password is masked again, so a revealed password
    // does not stay on screen for an offline or non-CDC device. Turning editability back on leaves
    // it masked.
    LaunchedEffect(wifiEditable) { if (!wifiEditable) passwordVisible = false }

    // Re-copies the saved SSID and password into the drafts whenever settings or any guard
    // changes, but only while neither field is focused and neither has been edited. Example:
    // settings arrives after the first composition, so the drafts fill in. Once the user has typed
    // in the SSID, ssidDirty is true, and later settings updates no longer overwrite either draft.
    LaunchedEffect(device.id, settings, ssidFocused, passwordFocused, ssidDirty, passwordDirty) {
        if (!ssidFocused && !passwordFocused && !ssidDirty && !passwordDirty) {
            ssidDraft = settings?.ssid ?: ""
            passwordDraft = settings?.password ?: ""
        }
    }

    // Reports one combined flag that is true while focus is in either Wi-Fi field. The effect
    // restarts on each focus change, so the callback always receives the latest combination. It
    // also fires once with false on the first composition.
    LaunchedEffect(ssidFocused, passwordFocused) {
        onWifiEditingChanged(ssidFocused || passwordFocused)
    }

    // These texts are resolved during composition and handed as plain strings to the submit
    // helpers, which run later from focus and keyboard callbacks.
    val nameSavedMessage = desktopText("已保存")
    val writtenDisconnected = desktopText("设备离线，写入失败")
    val nameNotSaved = desktopText("名称未保存：设备当前离线。请检查连接后重试。")

    // While the name field is not focused, the draft follows device.name. Because nameFocused is a
    // key, losing focus also restarts this effect. It runs after the blur's commit has already
    // executed and sets the draft to whatever device.name holds at that point.
    LaunchedEffect(device.id, device.name, nameFocused) {
        if (!nameFocused) nameDraft = device.name
    }
    // The address draft follows the same rule: external address changes show up in the field only
    // while the user is not editing it.
    LaunchedEffect(device.id, device.address, addressFocused) {
        if (!addressFocused) addressDraft = device.address
    }

    // A rejected name puts the draft back to device.name; an offline rejection gets its own notice.
    fun submitName() {
        // Argument order matters here: nameNotSaved is passed as the offline message, and
        // writtenDisconnected is the message for every other rejection.
        submitName(commitName, onNotify, nameSavedMessage, device, nameNotSaved, writtenDisconnected, nameState)
    }

    // Unlike the name, a rejected address shows an inline field error. The error stays until a
    // later commit or the next keystroke.
    fun submitAddress() {
        // The saved message is reused as the address success notice. writtenDisconnected is the
        // notice shown alongside the inline error when a rejection is not InvalidAddress.
        submitAddress(commitAddress, onNotify, nameSavedMessage, device, writtenDisconnected, addressState, addressErrorState)
    }

    // The third argument tells the save callback whether either draft was edited. It is false when
    // the user saves values copied straight from settings. The drafts are passed as typed, without
    // trimming.
    fun saveWifi() {
        onSaveWifi(ssidDraft, passwordDraft, passwordDirty || ssidDirty)
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(HubDimens.cardRadius),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        // The whole card scrolls as one column, so in the single-column layout the maintenance
        // section can sit below the visible area on short windows.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("device-inspector-scroll"),
        ) {
            // wideShort places config beside info and maintenance. The weights 1.1 and 1.0 split
            // the width left after the 16 dp gap, so the config column gets 1.1/2.1, about 52
            // percent. With 816 dp of row content, that is roughly 419 dp against 381 dp.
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
                        // Both layouts pass identical state and callbacks; only the modifier
                        // differs. An SSID or password edit marks the matching dirty flag, which
                        // stops the settings resync above. An address edit clears the inline
                        // error, so a stale message never sits under new text.
                        DeviceConfigSection(
                            device = device, editable = online, wifiBusy = wifiSaving,
                            name = nameDraft, address = addressDraft, addressHint = addressError,
                            ssid = ssidDraft, wifiPassword = passwordDraft, passwordVisible = passwordVisible,
                            onNameChange = { nameDraft = it }, onAddressChange = { addressDraft = it; addressError = null },
                            onSsidChange = { ssidDraft = it; ssidDirty = true }, onWifiPasswordChange = { passwordDraft = it; passwordDirty = true },
                            onPasswordVisibleChange = { passwordVisible = it },
                            onNameFocusChange = { nameFocused = it }, onAddressFocusChange = { addressFocused = it },
                            onSsidFocusChange = { ssidFocused = it }, onWifiPasswordFocusChange = { passwordFocused = it },
                            onNameDone = { submitName() }, onAddressDone = { submitAddress() }, onSaveWifi = { saveWifi() },
                            onInterlockChange = onSetInterlock, onKeyLockChange = onSetKeyLock, onPowerSaveChange = onSetPowerSave,
                            onClose = onClose,
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1.0f).testTag("device-inspector-info-column"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        DeviceInfoSection(device = device)
                        GroupDivider()
                        // The reset action only raises confirmReset; the real onFactoryReset is
                        // called from the dialog.
                        MaintenanceSection(
                            device = device, enabled = online, blinking = blinking, progress = progress,
                            state = firmware, onLocate = onToggleLocate,
                            onFirmware = onFirmwareUpgrade, onCancelFirmware = onCancelFirmware,
                            onFactoryReset = { confirmReset = true },
                        )
                    }
                }
            } else {
                // Single-column layout: each section carries its own padding here because there is
                // no outer Row to supply it.
                DeviceConfigSection(
                    device = device, editable = online, wifiBusy = wifiSaving,
                    name = nameDraft, address = addressDraft, addressHint = addressError,
                    ssid = ssidDraft, wifiPassword = passwordDraft, passwordVisible = passwordVisible,
                    onNameChange = { nameDraft = it }, onAddressChange = { addressDraft = it; addressError = null },
                    onSsidChange = { ssidDraft = it; ssidDirty = true }, onWifiPasswordChange = { passwordDraft = it; passwordDirty = true },
                    onPasswordVisibleChange = { passwordVisible = it },
                    onNameFocusChange = { nameFocused = it }, onAddressFocusChange = { addressFocused = it },
                    onSsidFocusChange = { ssidFocused = it }, onWifiPasswordFocusChange = { passwordFocused = it },
                    onNameDone = { submitName() }, onAddressDone = { submitAddress() }, onSaveWifi = { saveWifi() },
                    onInterlockChange = onSetInterlock, onKeyLockChange = onSetKeyLock, onPowerSaveChange = onSetPowerSave,
                    onClose = onClose,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
                GroupDivider()
                DeviceInfoSection(device = device, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                GroupDivider()
                MaintenanceSection(
                    device = device, enabled = online, blinking = blinking, progress = progress,
                    state = firmware, onLocate = onToggleLocate,
                    onFirmware = onFirmwareUpgrade, onCancelFirmware = onCancelFirmware,
                    onFactoryReset = { confirmReset = true },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            // Reserves space for the navigation bar inset at the end of the scroll content, so the
            // last controls can be scrolled clear of it. Where the inset is zero, this adds no
            // height.
            Spacer(Modifier.fillMaxWidth().windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }

    // The dialog is composed outside the card and only while the flag is true. Confirm clears the
    // flag first and then runs onFactoryReset; dismissing only clears the flag.
    if (confirmReset) {
        FactoryResetDialog(onConfirm = { confirmReset = false; onFactoryReset() }, onDismiss = { confirmReset = false })
    }
}

/**
 * Small state accessors that let submitName and submitAddress work on the MutableState handed to
 * them, rather than on DeviceInspector's delegated locals.
 */
private fun readName(state: MutableState<String>) = state.value

private fun setName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAddress(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAddressError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readAddress(state: MutableState<String>) = state.value

private fun isDirty(state: MutableState<Boolean>) = state.value

private fun setDirty(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>) = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLabel(state: MutableState<String>) = state.value

private fun isDialogOpen(state: MutableState<Boolean>) = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSsid(state: MutableState<String>) = state.value

private fun readWifiPassword(state: MutableState<String>) = state.value

private fun isWifiEditing(state: MutableState<Boolean>) = state.value

private fun setWifiEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isWifiSecure(state: MutableState<Boolean>) = state.value

private fun setWifiSecure(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isExpanded(state: MutableState<Boolean>) = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirming(state: MutableState<Boolean>) = state.value

private fun setConfirming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRevealed(state: MutableState<Boolean>) = state.value

private fun setRevealed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Commits the current name draft and maps the outcome. Applied writes back outcome.value, which
 * may differ from what was typed, and sends successMessage. Rejected restores device.name and
 * sends offlineMessage for DeviceFieldError.Offline or rejectedMessage for any other error.
 * Unchanged leaves both the draft and the notices alone. Every notice, success or failure, goes
 * through onApplied.
 */
private fun submitName(
    commit: (String) -> FieldCommitOutcome,
    onApplied: (String) -> Unit,
    successMessage: String,
    device: Device,
    offlineMessage: String,
    rejectedMessage: String,
    state: MutableState<String>,
) {
    val outcome = commit(readName(state))
    when (outcome) {
        is FieldCommitOutcome.Applied -> {
            setName(state, outcome.value)
            onApplied(successMessage)
        }

        is FieldCommitOutcome.Rejected -> {
            // Roll back to the device's saved name; offline gets its own message.
            setName(state, device.name)
            onApplied(if (outcome.error == DeviceFieldError.Offline) offlineMessage else rejectedMessage)
        }

        FieldCommitOutcome.Unchanged -> { /* no-op */
        }
    }
}

/**
 * Commits the address draft and, unlike submitName, reports invalid input through
 * addressErrorState rather than a notice. On Unchanged it also replaces the draft with
 * device.address and clears the error, so any text the commit judged equal to the stored value is
 * replaced by the stored text itself.
 */
private fun submitAddress(
    commit: (String) -> FieldCommitOutcome,
    onApplied: (String) -> Unit,
    successMessage: String,
    device: Device,
    offlineMessage: String,
    addressState: MutableState<String>,
    addressErrorState: MutableState<String?>,
) {
    val outcome = commit(readAddress(addressState))
    when (outcome) {
        is FieldCommitOutcome.Applied -> {
            setAddress(addressState, outcome.value)
            setAddressError(addressErrorState, null)
            onApplied(successMessage)
        }

        is FieldCommitOutcome.Rejected -> {
            // Roll back to the device's saved address. Invalid input is reported inline only;
            // an offline rejection also shows a message.
            setAddress(addressState, device.address)
            // InvalidAddress gets only the inline text and no notice. Every other error, not just
            // Offline, gets the offline inline text plus the offlineMessage notice. These inline
            // texts are raw strings; DeviceConfigSection passes them through desktopText before
            // display.
            if (outcome.error == DeviceFieldError.InvalidAddress) {
                setAddressError(addressErrorState, "地址未保存：仅支持 0x00–0xFF 或 0–255。请改正后重试。")
            } else {
                setAddressError(addressErrorState, "地址未保存：设备当前离线。请检查连接后重试。")
                onApplied(offlineMessage)
            }
        }

        // The Unchanged branch resets the draft and clears the error. The also block only
        // sequences the second call, and its receiver is the Unit returned by setAddress.
        FieldCommitOutcome.Unchanged -> setAddress(addressState, device.address).also {
            setAddressError(
                addressErrorState,
                null
            )
        }
    }
}

private fun saveWifi(
    save: (String, String, Boolean) -> Unit,
    ssidState: MutableState<String>,
    passwordState: MutableState<String>,
    secureState: MutableState<Boolean>,
    editingState: MutableState<Boolean>,
) {
    val ssid = readSsid(ssidState).trim()
    val password = readWifiPassword(passwordState)
    val secure = isWifiSecure(secureState)
    // Leave edit mode before handing the values to the save callback.
    setWifiEditing(editingState, false)
    setWifiSecure(secureState, false)
    save(ssid, password, secure)
}

private fun dismissAndRun(onDismiss: () -> Unit, stateDialogOpen: MutableState<Boolean>) {
    setDialogOpen(stateDialogOpen, false)
    onDismiss()
}

/**
 * Stateless form for name, address, Wi-Fi and the policy switches. It reads every value from its
 * parameters and reports edits, focus changes and commits back through callbacks, so
 * DeviceInspector owns all drafts.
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
    // Computed once and used for both the close button and the Wi-Fi save button, matching the
    // maintenance actions that use the same helper.
    val actionHeight = inspectorActionHeight()
    // WiFi settings can only be edited over a CDC serial connection
    val wifiEditable = editable && device.isCdc
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionTitle(desktopText("设备配置"))
            Spacer(Modifier.weight(1f))
            // The close button is shown only when the host supplies onClose.
            if (onClose != null) HubButton(desktopText("关闭"), onClose, variant = HubButtonVariant.Text, height = actionHeight)
        }
        // Offline hint. Name, address and the policy switches follow editable directly, while the
        // Wi-Fi controls additionally require a CDC link.
        if (!editable) Text(desktopText("设备离线，暂不可编辑"), color = colors.textDisabled, style = MaterialTheme.typography.bodySmall)
        DeviceTextField(desktopText("显示名称"), name, editable, null, placeholder = desktopText("未命名设备"), testTag = "device-name-field", onValueChange = onNameChange, onCommit = onNameDone, onFocusChange = onNameFocusChange)
        // The address hint is the inline error from submitAddress, localised here. The placeholder
        // literal is passed without desktopText.
        DeviceTextField(desktopText("通信地址"), address, editable, addressHint?.let { desktopText(it) }, "0x00", "device-address-field", onValueChange = onAddressChange, onCommit = onAddressDone, onFocusChange = onAddressFocusChange)
        // The SSID and password fields commit nothing on blur or Done. Their values reach the
        // device only through the save button below.
        DeviceTextField(desktopText("WiFi SSID"), ssid, wifiEditable, null, placeholder = desktopText("未配置"), testTag = "device-wifi-ssid", onValueChange = onSsidChange, onCommit = {}, onFocusChange = onSsidFocusChange)
        // The label and accessibility text name the action the switch would take, so while the
        // password is visible they describe hiding it.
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
            trailingIcon = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Turning off minimum touch-target enforcement keeps the switch from being
                    // padded to the platform minimum, which would otherwise stretch the label row
                    // above the field.
                    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                        WifiPasswordVisibilitySwitch(
                            passwordVisibilityDescription = passwordDescription,
                            passwordVisible = passwordVisible,
                            wifiEditable = wifiEditable,
                            onPasswordVisibleChange = onPasswordVisibleChange,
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
            onCommit = {},
            onFocusChange = onWifiPasswordFocusChange,
        )
        // Save is enabled only for an online CDC device and not while wifiSaving is true, so
        // further taps cannot start a second save while one is in progress.
        HubButton(desktopText("保存 WiFi"), onSaveWifi, Modifier.fillMaxWidth().testTag("device-wifi-save"), HubButtonVariant.Secondary, wifiEditable && !wifiBusy, actionHeight)
        // This note is shown whether or not the device is online; it explains why the Wi-Fi
        // controls stay disabled on a non-CDC link.
        if (!device.isCdc) Text(desktopText("WiFi 配置仅支持 CDC 串口连接"), color = colors.textDisabled, style = MaterialTheme.typography.bodySmall)
        PolicyRow(desktopText("单路互锁"), desktopText("开启后，同一时间只允许一个通道通电。"), device.interlockEnabled, editable, "policy-interlock", onInterlockChange)
        // For devices without physical keys, the key-lock policy is left out entirely rather than
        // shown disabled.
        if (device.hasPhysicalKeys) {
            PolicyRow(desktopText("面板按键锁定"), desktopText("开启后，机身按键不可用。"), device.keyLockEnabled, editable, "policy-keylock", onKeyLockChange)
        }
        PolicyRow(desktopText("断电状态保持"), desktopText("重新上电时恢复到断电前的状态。"), device.powerSaveEnabled, editable, "policy-powersave", onPowerSaveChange)
    }
}

// Shows the device's firmware and hardware versions, serial number and,
// for non-CDC devices with a known endpoint, its network endpoint.
@Composable
private fun DeviceInfoSection(device: Device, modifier: Modifier = Modifier) {
    // s supplies the network label from the string table, while the other labels here go through
    // desktopText.
    val s = strings()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionTitle(desktopText("本机信息"))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            InfoCell(desktopText("固件版本"), device.firmwareVersion, Modifier.weight(1f))
            InfoCell(desktopText("硬件版本"), device.hardwareVersion, Modifier.weight(1f))
        }
        InfoCell(desktopText("设备序列号"), device.serialNumber, Modifier.fillMaxWidth())
        // The endpoint row appears only for non-CDC devices with a non-empty endpoint. A
        // whitespace-only endpoint still passes this check, and InfoCell then shows it as a dash.
        if (!device.isCdc && device.networkEndpoint.isNotEmpty()) {
            InfoCell(s.labelNetworkUrl, device.networkEndpoint, Modifier.fillMaxWidth())
        }
    }
}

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
    // firmwareText takes the app language explicitly, so the current language is read here and
    // passed along.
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
            // Firmware upgrade needs an online CDC device and no firmware state at all. Any
            // non-null state, including a finished or failed one, keeps the button disabled until
            // the host sets it back to null.
            HubButton(
                desktopText("固件升级"),
                onClick = onFirmware,
                modifier = Modifier.testTag("firmware-button"),
                variant = HubButtonVariant.Secondary,
                enabled = enabled && device.isCdc && state == null,
                height = actionHeight,
            )
            // Locate depends only on enabled; the button toggles, so the same press that starts
            // blinking also stops it.
            LocateButton(blinking, enabled, actionHeight, onLocate)
        }
        if (!device.isCdc) {
            Text(desktopText("固件升级仅支持 USB CDC 连接"), color = c.textDisabled, style = MaterialTheme.typography.bodySmall)
        }
        if (blinking) {
            Text(desktopText("再次点击停止闪烁"), color = c.accent, style = MaterialTheme.typography.bodySmall)
        }
        if (state != null) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The error colour is used when the state is not ok and the phase is neither
                // Running nor AwaitingReconnect. During those two phases the text stays secondary
                // even if ok is false.
                Text(
                    firmwareText(state, lang),
                    color = if (!state.ok && state.phase != FirmwarePhase.Running && state.phase != FirmwarePhase.AwaitingReconnect) c.errorText else c.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Running maps percent to a fraction, for example 45 becomes 0.45, while
                // AwaitingReconnect pins the bar at full. Other phases show no bar.
                if (state.phase == FirmwarePhase.Running || state.phase == FirmwarePhase.AwaitingReconnect) {
                    DeterminateProgressBar(
                        if (state.phase == FirmwarePhase.AwaitingReconnect) 1f else state.percent / 100f,
                    )
                }
                // Cancel appears only when the state allows it and, once shown, is always enabled,
                // even while the device is offline.
                if (state.canCancel) {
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
        // Factory reset progress uses ProgressBar, which draws a fixed 40 percent fill, rather
        // than the determinate bar.
        if (progress?.kind == ProgressKind.FactoryReset) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(desktopText("正在重置设备…"), color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                ProgressBar()
            }
        }
        GroupDivider()
        // DangerZone receives only enabled and does not look at isCdc, so reset is offered over
        // any online connection.
        DangerZone(enabled, onFactoryReset)
    }
}

@Composable
private fun SectionTitle(text: String) {
    val c = LocalHubColors.current
    Text(
        text = text,
        color = c.text,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * A 1 dp rule in the border colour, spanning the full available width.
 */
@Composable
private fun GroupDivider() {
    val c = LocalHubColors.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(c.border),
    )
}

/** A labelled text field with an optional trailing icon, an error line and
 * focus handling that commits the edit on blur or IME Done. */
@Composable
private fun DeviceTextField(
    label: String,
    value: String,
    enabled: Boolean,
    error: String?,
    placeholder: String,
    testTag: String,
    visualTransformation: VisualTransformation =
        VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    onValueChange: (String) -> Unit,
    onCommit: () -> Unit,
    onFocusChange: (Boolean) -> Unit
) {
    val colors = LocalHubColors.current
    val focusManager = LocalFocusManager.current
    // Local focus mirror used for the border, the placeholder and the commit-on-blur check. It is
    // separate from the parent's focus flag and is not keyed, so it survives changes to value.
    var focused by remember { mutableStateOf(false) }

    // If the field is disabled while focused, the focus can remain on a
    // disabled control. Commit the value and clear focus.
    LaunchedEffect(enabled) {
        // focused is cleared before the commit and clearFocus. The blur callback that follows then
        // sees wasFocused as false and does not commit a second time.
        if (!enabled && focused) {
            focused = false
            onCommit()
            focusManager.clearFocus()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = if (enabled) colors.textSecondary else colors.textDisabled,
                style = MaterialTheme.typography.bodySmall
            )
            trailingIcon?.invoke()
        }
        Spacer(Modifier.height(4.dp))
        // Single-line field with the IME Done action. Done clears the local flag, commits and then
        // clears focus, in that order, so the resulting blur still reports the focus change to the
        // parent without committing again. Example: pressing Done in the name field calls
        // submitName exactly once.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(HubDimens.inputHeight)
                .onFocusChanged {
                    // Commit only when focus is actually lost after being held.
                    val wasFocused = focused
                    focused = it.isFocused
                    // The parent is told about every focus event, including the initial unfocused
                    // one delivered when the modifier attaches. That first event never commits
                    // because wasFocused starts false.
                    onFocusChange(it.isFocused)
                    if (!it.isFocused && wasFocused) {
                        onCommit()
                    }
                }
                .testTag(testTag)
                .semantics {
                    contentDescription = label
                },
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodyMedium.copy(
                color = if (enabled) colors.text else colors.textDisabled
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    focused = false
                    onCommit()
                    focusManager.clearFocus()
                }
            ),
            singleLine = true,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            color = if (enabled) colors.surface else colors.surfaceSunken,
                            shape = RoundedCornerShape(HubDimens.controlRadius)
                        )
                        .border(
                            border = BorderStroke(
                                width = if (focused && enabled) {
                                    // The border thickens and turns accent only while the field is
                                    // both focused and enabled. A disabled field keeps the 1 dp
                                    // neutral border even if focus lingers on it.
                                    HubDimens.focusRingWidth
                                } else {
                                    1.dp
                                },
                                color = if (focused && enabled) {
                                    colors.accent
                                } else {
                                    colors.border
                                }
                            ),
                            shape = RoundedCornerShape(HubDimens.controlRadius)
                        )
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder is drawn beneath innerTextField only when the value is empty
                    // and the field is unfocused, so focusing an empty field shows just the
                    // cursor.
                    if (value.isEmpty() && !focused) {
                        Text(
                            text = placeholder,
                            color = colors.textDisabled,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    innerTextField()
                }
            }
        )
        // The error line is added only for a non-null error, so the field's column grows by the
        // spacer and the text while an error is present.
        if (error != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = error,
                color = colors.errorText,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// Records the new focus state, reports it, and fires onFocusLost when focus was just lost.
private fun onFocusChange(
    onFocused: (Boolean) -> Unit,
    onFocusLost: () -> Unit,
    wasFocused: MutableState<Boolean>,
    focusState: FocusState,
) {
    var focused by wasFocused
    val wasFocusedValue = focused
    focused = focusState.isFocused
    onFocused(focusState.isFocused)
    if (wasFocusedValue && !focusState.isFocused) {
        onFocusLost()
    }
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    var flag = state.value
    return flag
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    var flag = value
    state.value = flag
}

private fun onImeAction(
    onDone: () -> Unit,
    focusManager: FocusManager,
    focused: MutableState<Boolean>,
    keyboardActionScope: KeyboardActionScope,
) {
    focused.value = false
    onDone()
    focusManager.clearFocus()
}

/**
 * A titled switch row. Tapping anywhere on the row calls onCheckedChange with !checked, while
 * tapping the switch passes the switch's own new value. Both go through the same callback, and the
 * row holds no checked state of its own.
 */
@Composable
private fun PolicyRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    testTag: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = LocalHubColors.current
    // status is one of two words chosen by checked. It is joined to the title in the row's content
    // description, so assistive technology reads the current state along with the title.
    val status = desktopText(if (checked) "\u5f00" else "\u5173")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .semantics {
                contentDescription = "${title}\uff0c$status"
            },
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = if (enabled) colors.text else colors.textDisabled,
            )
            // 整行已可点击，Switch 不强制最小触控尺寸。
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                Switch(
                    checked = checked,
                    onCheckedChange = onCheckedChange,
                    enabled = enabled,
                    modifier = Modifier.testTag(testTag),
                )
            }
        }
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = if (enabled) colors.textSecondary else colors.textDisabled,
        )
    }
}

// A labelled, selectable value; blank values are shown as a dash.
@Composable
private fun InfoCell(label: String, value: String, modifier: Modifier = Modifier) {
    val colors = LocalHubColors.current
    Column(modifier) {
        Text(label, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        // SelectionContainer lets values such as the serial number be selected and copied, and the
        // monospace font keeps their characters aligned.
        SelectionContainer {
            Text(
                value.ifBlank { "—" },
                color = colors.text,
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = HubFonts.mono),
            )
        }
    }
}

/**
 * Toggle-style locate button. While blinking, the fill switches to accentSoft, the border and text
 * switch to accent, and the stop hint is appended to the content description. The visible label
 * stays the same.
 */
@Composable
private fun LocateButton(
    blinking: Boolean,
    enabled: Boolean,
    height: Dp = HubDimens.buttonHeight,
    onClick: () -> Unit,
) {
    val colors = LocalHubColors.current
    val label = desktopText("闪烁定位")
    val stateLabel =
        if (blinking) "，" + desktopText("再次点击停止闪烁") else ""
    val shape = RoundedCornerShape(HubDimens.controlRadius)
    Surface(
        onClick = onClick,
        modifier = Modifier
            .height(height)
            .testTag("locate-button")
            .semantics(mergeDescendants = false) {
                role = Role.Button
                contentDescription = label + stateLabel
            },
        enabled = enabled,
        shape = shape,
        color = if (blinking) colors.accentSoft else Color.Transparent,
        border = BorderStroke(
            1.dp,
            if (blinking) colors.accent else colors.border,
        ),
    ) {
        Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            Text(
                desktopText("闪烁定位"),
                color = when {
                    !enabled -> colors.textDisabled
                    blinking -> colors.accent
                    else -> colors.text
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Draws a track and a fill whose width fraction is progress clamped to 0..1. For example, 1.3
 * draws a full bar and -0.2 draws none.
 */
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

/**
 * Uses the same track as DeterminateProgressBar but with a fixed 0.4 fill, for progress with no
 * fraction. It does not animate.
 */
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
 * Single source for inspector action button heights, forwarded to the shared hub helper so every
 * inspector button matches.
 */
@Composable
private fun inspectorActionHeight(): Dp = hubActionButtonHeight()

/**
 * Card bordered in the error colour. The reset button's height is the larger of the danger token
 * and the action height, so it never falls below either one.
 */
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

/**
 * Confirmation dialog for factory reset. Back press or a tap outside calls onDismiss, the same as
 * the cancel button. Initial focus goes to cancel, so keyboard activation right after the dialog
 * opens cancels rather than resets.
 */
@Composable
private fun FactoryResetDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val colors = LocalHubColors.current
    // Matches the DangerZone button height, so the confirm button is no smaller than the button
    // that opened the dialog.
    val factoryResetButtonHeight = maxOf(HubTokens.Device.dangerButtonHeight.dp, inspectorActionHeight())
    // The requester is attached to the cancel button. The one-shot flag below is a remembered
    // plain array rather than state, so writing it triggers no recomposition and its value
    // survives recompositions.
    val cancelFocusRequester = remember { FocusRequester() }
    // Focus moves to the cancel button only once, on its first layout.
    val focusRequested = remember { booleanArrayOf(false) }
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
                    .onGloballyPositioned {
                        // onGloballyPositioned runs on every layout pass. The flag turns the focus
                        // request into a single action, so later relayouts do not pull focus back
                        // after the user has moved it.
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
