/*
 * Lays out the device workspace inside a BoxWithConstraints, choosing padding, spacing and layout
 * mode from the window envelope and the box's measured size. It draws a header with a device
 * picker, then either a scan-driven empty state or a scaffold that pairs the channel list with the
 * device detail pane. Every input arrives through the constructor as a state holder, and invoke
 * reads the `.value`s during composition, so changes to any of them recompose this body.
 * detailOpenState is shared: the header's configure action sets it true, the scaffold's close
 * callback sets it false, and it is passed on to DeviceWorkspaceContent.
 */
package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.transport.WifiSettings
import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.desktopText
import com.talvifen.hub.ui.shell.HubDetailScaffold
import com.talvifen.hub.ui.shell.WindowEnvelope

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the device workspace's constrained box: the header, an offline notice,
 * and either the empty state or the device detail scaffold.
 */
internal class DeviceWorkspaceBoxContent(
    private val envelope: WindowEnvelope,
    private val activeId: String,
    private val onSelectDevice: (String) -> Unit,
    private val detailOpenState: MutableState<Boolean>,
    private val hub: HubColors,
    private val fault: String?,
    private val devices: DeviceManager,
    private val deviceState: State<Device?>,
    private val deviceListState: State<List<Device>>,
    private val scanningState: MutableState<Boolean>,
    private val scanFeedbackState: MutableState<String?>,
    private val rescanNonceState: MutableState<Int>,
    private val state: DeviceWorkspaceState,
    private val channelsState: State<List<Channel>>,
    private val pickFirmware: () -> Unit,
    private val scope: CoroutineScope,
    private val blinkingState: State<Boolean>,
    private val progressState: State<WorkspaceProgress?>,
    private val wifiSettingsState: State<WifiSettings?>,
    private val wifiSavingState: State<Boolean>,
    private val firmwareState: State<FirmwareUiState?>,
    private val snackbarHost: androidx.compose.material3.SnackbarHostState,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Wide-short is never reported for EXPANDED windows, because the && short-circuits and the
        // size helper is only consulted for other envelopes.
        val isWideShort =
            envelope != WindowEnvelope.EXPANDED &&
                com.talvifen.hub.ui.shell.isWideShort(boxScope.maxWidth, boxScope.maxHeight)
        // Wide-short takes precedence. For example, a wide-short compact window gets 8dp, an
        // expanded one 24dp, and any other window 16dp.
        val pagePadding =
            when {
                isWideShort -> 8.dp
                envelope === WindowEnvelope.EXPANDED -> 24.dp
                else -> 16.dp
            }
        Column(
            modifier = Modifier.fillMaxSize().padding(pagePadding),
        ) {
            // The config button is offered only outside EXPANDED windows and only when a device is
            // selected, and pressing it opens the detail pane through detailOpenState.
            DeviceHeader(
                title = desktopText("设备与通道"),
                device = deviceState.value,
                deviceList = deviceListState.value,
                selectedId = activeId,
                inline = isWideShort,
                showConfigButton = envelope != WindowEnvelope.EXPANDED && deviceState.value != null,
                onSelect = onSelectDevice,
                onConfigure = { detailOpenState.value = true },
            )
            // A null device makes `online` evaluate to null, so `== false` shows the notice only
            // for a present device that reports offline. Wide-short layouts never show it.
            if (deviceState.value?.online == false && !isWideShort) {
                Spacer(Modifier.height(8.dp))
                Text(
                    desktopText("设备离线，设置暂不可写。请检查连接后重试。"),
                    style = MaterialTheme.typography.bodySmall,
                    color = hub.errorText,
                )
            }
            // The gap before the body follows the same precedence as the padding: 8dp wide-short,
            // 32dp expanded, 24dp otherwise.
            Spacer(Modifier.height(if (isWideShort) 8.dp else if (envelope === WindowEnvelope.EXPANDED) 32.dp else 24.dp))

            // Reading the value into a local lets the null check smart-cast it, so the lambdas
            // below capture a non-null Device.
            val currentDevice = deviceState.value
            if (currentDevice == null) {
                // Rescan marks scanning, clears stale feedback, starts the scan and bumps the
                // nonce, which presumably lets observers of rescanNonceState react to each new
                // request even if the other values are unchanged.
                DeviceEmptyState(
                    detail = fault,
                    scanning = scanningState.value,
                    errorMessage = scanFeedbackState.value,
                    onRescan = {
                        scanningState.value = true
                        scanFeedbackState.value = null
                        devices.scan()
                        rescanNonceState.value++
                    },
                )
            } else {
                // The open flag is read here, while the close callback writes the same state back
                // to false.
                val detailOpen = detailOpenState.value
                HubDetailScaffold(
                    detailOpen = detailOpen,
                    onCloseDetail = { detailOpenState.value = false },
                    // Called inside a lambda: a class instance can't stand in for a composable function type.
                    main = { ChannelSectionContent(currentDevice, state, isWideShort, envelope, channelsState)() },
                    detail = {
                        DeviceWorkspaceContent(
                            currentDevice,
                            devices,
                            activeId,
                            state,
                            blinkingState.value,
                            progressState.value,
                            wifiSettingsState.value,
                            wifiSavingState.value,
                            firmwareState.value,
                            snackbarHost,
                            pickFirmware,
                            scope,
                            envelope,
                            detailOpenState,
                            isWideShort,
                        )
                    },
                    // The local grab handle is drawn on compact and wide-short windows only.
                    edgeToEdge = !(envelope == WindowEnvelope.COMPACT || isWideShort),
                    skipPartiallyExpanded = isWideShort,
                )
            }
        }
    }
}
