/*
 * Builds the device detail pane by handing a DeviceInspector the active device's values and wiring
 * its user actions back to the screen, mostly as method references on state. Callbacks that
 * capture devices, activeId and state are remembered against those three keys, so they are rebuilt
 * only when one of them changes. The close action and the pane size depend on the window envelope
 * and the wideShort flag.
 */
package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.transport.WifiSettings
import com.talvifen.hub.ui.shell.WindowEnvelope
import kotlinx.coroutines.CoroutineScope

/** Assembles the device surface from this screen's state holder and its pane adapters. */
@Composable
internal fun DeviceWorkspaceContent(
    activeDevice: Device,
    devices: DeviceManager,
    activeId: String,
    state: DeviceWorkspaceState,
    blinking: Boolean,
    progress: WorkspaceProgress?,
    wifiSettings: WifiSettings?,
    wifiSaving: Boolean,
    firmware: FirmwareUiState?,
    snackbarHost: SnackbarHostState,
    pickFirmware: () -> Unit,
    scope: CoroutineScope,
    envelope: WindowEnvelope,
    detailOpen: MutableState<Boolean>,
    wideShort: Boolean,
) {
    // Remembered against devices, activeId and state, so DeviceInspector gets the same commitName
    // object across recompositions until a key changes.
    val lookupAddress = remember(devices, activeId, state) {
        CommitNameFunction(devices, activeId, state)
    }
    // The lambda passes each address it receives, together with the captured devices, activeId and
    // state, on to commitAddress.
    val commitAddress = remember(devices, activeId, state) {
        { address: String -> commitAddress(devices, activeId, state, address) }
    }
    // Keyed on scope alone, so a new scope produces a new notifier.
    val snackbar = remember(scope) {
        NotifyFunction(scope, snackbarHost)
    }
    DeviceInspector(
        device = activeDevice,
        online = activeDevice.online,
        blinking = blinking,
        progress = progress,
        settings = wifiSettings,
        wifiSaving = wifiSaving,
        firmware = firmware,
        commitName = lookupAddress,
        commitAddress = commitAddress,
        onSetInterlock = state::setInterlock,
        onSetKeyLock = state::setKeyLock,
        onSetPowerSave = state::setPowerSave,
        onToggleLocate = state::toggleLocateBlink,
        onFirmwareUpgrade = pickFirmware,
        onCancelFirmware = state::cancelFirmwareUpgrade,
        onWifiEditingChanged = state::setWifiEditing,
        onSaveWifi = state::saveWifi,
        onFactoryReset = BeginFactoryResetFunction(state),
        onNotify = snackbar,
        onClose = if (envelope != WindowEnvelope.EXPANDED) {
            // A close action exists only outside the EXPANDED envelope, and it hides the pane by
            // setting detailOpen to false.
            remember(detailOpen) { { detailOpen.value = false } }
        } else null,
        wideShort = wideShort,
        modifier = if (wideShort || envelope == WindowEnvelope.EXPANDED) {
            Modifier.fillMaxSize()
        } else {
            // Otherwise the pane spans the full width and 90% of the available height.
            Modifier.fillMaxWidth().fillMaxHeight(0.9f)
        },
    )
}
