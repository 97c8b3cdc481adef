package com.talvifen.hub.ui.screens.device

import androidx.compose.runtime.MutableState
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.DeviceFieldError

private fun readName(state: MutableState<String>) = state.value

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
 * Commits the typed name and reports the result through onApplied; Unchanged leaves the field and
 * messages untouched.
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
            // Show the value commit returned, which can differ from the typed text.
            setName(state, outcome.value)
            onApplied(successMessage)
        }

        is FieldCommitOutcome.Rejected -> {
            // Roll back to the device's saved name; offline gets its own message.
            setName(state, device.name)
            // Every rejection other than Offline gets the generic rejected message.
            onApplied(if (outcome.error == DeviceFieldError.Offline) offlineMessage else rejectedMessage)
        }

        FieldCommitOutcome.Unchanged -> { /* no-op */
        }
    }
}

private fun submitAddress(
    commit: (String) -> FieldCommitOutcome,
    onApplied: (String) -> Unit,
    successMessage: String,
    device: Device,
    offlineMessage: String,
    addressState: MutableState<String>,
    addressErrorState: MutableState<String>,
) {
    val outcome = commit(readAddress(addressState))
    when (outcome) {
        is FieldCommitOutcome.Applied -> {
            setAddress(addressState, outcome.value)
            // A successful save clears any earlier inline address error.
            setAddressError(addressErrorState, null)
            onApplied(successMessage)
        }

        is FieldCommitOutcome.Rejected -> {
            // Roll back to the device's saved address. Invalid input is reported inline only;
            // an offline rejection also shows a message.
            setAddress(addressState, device.address)
            // Any rejection other than InvalidAddress is treated as offline here.
            if (outcome.error == DeviceFieldError.InvalidAddress) {
                setAddressError(addressErrorState, "地址未保存：仅支持 0x00–0xFF 或 0–255。请改正后重试。")
            } else {
                setAddressError(addressErrorState, "地址未保存：设备当前离线。请检查连接后重试。")
                onApplied(offlineMessage)
            }
        }

        // Unlike the name, an unchanged address still restores the saved text and clears any
        // inline error.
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
    // Only the SSID is trimmed; the password is passed exactly as typed, surrounding spaces
    // included.
    val ssid = readSsid(ssidState).trim()
    val password = readWifiPassword(passwordState)
    val secure = isWifiSecure(secureState)
    // Leave edit mode before handing the values to the save callback.
    setWifiEditing(editingState, false)
    // The secure flag was already captured above, so resetting it here does not change what save
    // receives.
    setWifiSecure(secureState, false)
    save(ssid, password, secure)
}

/**
 * The dialog is marked closed before onDismiss runs, so the callback already sees it closed.
 */
private fun dismissAndRun(onDismiss: () -> Unit, stateDialogOpen: MutableState<Boolean>) {
    setDialogOpen(stateDialogOpen, false)
    onDismiss()
}
