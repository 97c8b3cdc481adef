/*
 * Composes the device workspace screen around a DeviceWorkspaceState that is built from the
 * managers, the active id and the transport flows. That state runs inside a LaunchedEffect and is
 * closed when the composition disposes it. Its StateFlows drive the screen, and its one-shot
 * events become snackbar messages. The layout shows, top to bottom, a header, then a fault
 * message, a placeholder or the device's MJPEG area, then actions and channel presets, with a
 * configuration panel that can overlay the right edge. Firmware files come from
 * LocalFirmwarePicker when one is provided, and from the system document picker otherwise.
 */
package com.talvifen.hub.ui.screens.device

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.transport.DeviceEvent
import com.talvifen.hub.transport.FirmwareUpgradeEvent
import com.talvifen.hub.transport.WifiSaveResult
import com.talvifen.hub.transport.WifiSettings
import com.talvifen.hub.transport.WriteFailure
import com.talvifen.hub.transport.WriteKind
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.AppStrings
import com.talvifen.hub.ui.DeviceFieldCommit
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.appStrings
import com.talvifen.hub.ui.commitDeviceAddress
import com.talvifen.hub.ui.commitDeviceName
import com.talvifen.hub.ui.deviceEventMessage
import com.talvifen.hub.ui.stickyErrorMessage
import com.talvifen.hub.ui.writeFailureMessage
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.HubDropdown
import com.talvifen.hub.ui.components.hubActionButtonHeight
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopText
import com.talvifen.hub.ui.design.desktopTextFor
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch


/**
 * Every flow and callback except faultFlow goes straight into the workspace state. The callbacks
 * are not remember keys, so new lambdas passed on a later recomposition reach the workspace only
 * once one of the keys also changes.
 */
@Composable
fun DeviceWorkspaceScreen(
    devices: DeviceManager,
    tags: TagDatabase,
    scope: CoroutineScope,
    activeId: String,
    onSelectDevice: (String) -> Unit,
    deviceEvents: SharedFlow<DeviceEvent>? = null,
    writeFailures: SharedFlow<WriteFailure>? = null,
    faultFlow: StateFlow<String?>? = null,
    /** WiFi settings read back from devices. */
    wifiSettingsUpdates: SharedFlow<Pair<String, WifiSettings>>? = null,
    /** WiFi save results reported by devices. */
    wifiSaveResults: SharedFlow<WifiSaveResult>? = null,
    /** Firmware upgrade events. */
    firmwareEvents: SharedFlow<FirmwareUpgradeEvent>? = null,
    /** Writes a channel preset. */
    onChannelWrite: (suspend (deviceId: String, channelId: String, mode: String, on: Boolean) -> Unit)? = null,
    /** Dispatches a channel change. */
    onChannelChange: ((deviceId: String, channelId: String) -> Unit)? = null,
    /** Dispatches a device action. */
    onDeviceAction: ((deviceId: String) -> Unit)? = null,
    /** Per-channel enabled flag. */
    isChannelEnabled: ((channelId: String) -> Boolean)? = null,
    /** Reads a device's WiFi settings. */
    loadWifiSettings: (suspend (deviceId: String) -> WifiSettings)? = null,
    /** Saves a device's WiFi settings. */
    onWifiSave: ((deviceId: String, ssid: String) -> Boolean)? = null,
    /** Receives notice messages. */
    onNotice: ((message: String) -> Unit)? = null,
) {
    val colors = LocalHubColors.current
    val language = LocalAppLanguage.current
    // Recomputed on each recomposition, so a language change updates the static texts right away.
    // The event collector below restarts separately to pick up the new language.
    val strings = appStrings(language)
    // Remembered for the screen's lifetime, so every notification goes through the same host,
    // which the Scaffold shows.
    val snackbarHost = remember { SnackbarHostState() }

    // A change in any key builds a fresh workspace. The old one is then closed by the
    // DisposableEffect, and its run() is cancelled along with the old LaunchedEffect. Example:
    // selecting another device changes activeId and replaces the workspace as a whole.
    val workspace = remember(devices, tags, activeId, deviceEvents, writeFailures, wifiSettingsUpdates, wifiSaveResults, firmwareEvents) {
        DeviceWorkspaceState(
            devices = devices,
            tags = tags,
            initialDeviceId = activeId,
            deviceEvents = deviceEvents,
            writeFailures = writeFailures,
            wifiSettingsUpdates = wifiSettingsUpdates,
            wifiSaveResults = wifiSaveResults,
            firmwareEvents = firmwareEvents,
            onChannelWrite = onChannelWrite,
            onChannelChange = onChannelChange,
            onDeviceAction = onDeviceAction,
            isChannelEnabled = isChannelEnabled,
            loadWifiSettings = loadWifiSettings,
            onWifiSave = onWifiSave,
            onNotice = onNotice,
        )
    }
    // run() lives exactly as long as this workspace instance stays in the composition.
    LaunchedEffect(workspace) { workspace.run() }
    DisposableEffect(workspace) {
        // Pairs with the LaunchedEffect above, so a replaced or removed workspace releases what it
        // holds.
        onDispose { workspace.close() }
    }
    // Each collectAsState recomposes the screen when its flow emits. These values are read here
    // and passed down; children do not collect the flows themselves.
    val device by workspace.device.collectAsState()
    val deviceList by workspace.deviceList.collectAsState()
    val channels by workspace.channels.collectAsState()
    val locateBlinking by workspace.locateBlinking.collectAsState()
    val progress by workspace.progress.collectAsState()
    val wifiSettings by workspace.wifiSettings.collectAsState()
    val wifiSaving by workspace.wifiSaving.collectAsState()
    val firmware by workspace.firmware.collectAsState()
    // Null when no faultFlow was given or when it holds no fault. A non-null value takes
    // precedence over the device's video area below.
    val combinedFault = faultFlow?.collectAsState()?.value
    // Only WindowEnvelope.EXPANDED puts the header in inline mode.
    val envelope = LocalWindowEnvelope.current

    // Whether the device configuration panel is open.
    var detailOpen by rememberSaveable { mutableStateOf(false) }
    // These three use plain remember, so they reset on a configuration change. detailOpen uses
    // rememberSaveable and survives one.
    var isRescanActive by remember { mutableStateOf(false) }
    var rescanHint by remember { mutableStateOf<String?>(null) }
    // Each rescan tap increments this counter, which restarts the effect below. A second tap
    // within 1.5 s therefore starts the wait over again.
    var rescanTrigger by remember { mutableStateOf(0) }

    // Keyed on language as well, so after a switch the collector restarts with strings and
    // localizeMessage for the new language.
    LaunchedEffect(workspace, language) {
        workspace.events.collect { event ->
            when (event) {
                is DeviceWorkspaceEvent.Applied -> notify(
                    scope,
                    snackbarHost,
                    "${strings.deviceSaved}：${event.name}",
                )
                is DeviceWorkspaceEvent.Notice -> notify(
                    scope,
                    snackbarHost,
                    localizeMessage(event.message, language, strings),
                )
                is DeviceWorkspaceEvent.ShowNotice -> notify(scope, snackbarHost, event.message)
                is DeviceWorkspaceEvent.ShowForegroundNotice -> notify(scope, snackbarHost, event.message)
            }
        }
    }
    // After a rescan, keep the scanning indicator briefly and report when nothing was found.
    LaunchedEffect(rescanTrigger) {
        // Zero is only the initial value. Skipping it keeps the first composition from clearing
        // the indicator or showing a hint before any rescan has happened.
        if (rescanTrigger == 0) return@LaunchedEffect
        // The indicator stays visible for 1500 ms, whatever the rescan itself does.
        delay(1500L)
        isRescanActive = false
        // This checks the manager's total device count. The hint therefore appears only when no
        // device at all is known at that moment.
        if (devices.deviceCount() == 0) rescanHint = "未发现新设备，请检查连接后重试。"
    }

    // A provided picker takes priority. It hands back the URI as a string, which goes to
    // workspace.startFirmwareUpgrade just like the system picker's result.
    val pickerFromProvider = LocalFirmwarePicker.current
    // The launcher is registered on every composition, even when a provided picker makes it
    // unused. A null uri means the user backed out, and nothing starts.
    val pickFirmwarePackage = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) workspace.startFirmwareUpgrade(uri.toString())
    }
    // Remembered on its three inputs, so DeviceWorkspaceActions gets the same lambda instance
    // until one of them changes.
    val onPickFirmware: () -> Unit = remember(pickerFromProvider, workspace, pickFirmwarePackage) {
        {
            if (pickerFromProvider != null) {
                pickerFromProvider { uri -> workspace.startFirmwareUpgrade(uri) }
            } else {
                pickFirmwarePackage.launch(arrayOf("*/*"))
            }
        }
    }

    // Zero content insets stop the Scaffold from padding for system bars. With no top or bottom
    // bar, innerPadding adds no space either.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHost) },
        containerColor = colors.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(innerPadding)) {
            // A local copy of the delegated state, so the null checks below smart-cast it for each
            // branch and lambda.
            val currentDevice = device
            Box(Modifier.fillMaxSize()) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(DeviceDefaults.WORKSPACE_PADDING),
                ) {
                    // The header marks the activeId parameter as selected, while the details shown
                    // come from the workspace's device flow. Choosing an entry only calls
                    // onSelectDevice.
                    DeviceHeader(
                        title = "设备",
                        device = currentDevice,
                        deviceList = deviceList,
                        selectedId = activeId,
                        inline = envelope == WindowEnvelope.EXPANDED,
                        showConfigButton = currentDevice != null,
                        onSelect = onSelectDevice,
                        onConfigure = { detailOpen = !detailOpen },
                    )
                    // Checked in order: a fault first, then no device, and only then the live
                    // stream. All three offer the same retry, restartMjpegStream.
                    when {
                        combinedFault != null -> MjpegState(
                            MjpegStreamState.Error(combinedFault),
                            retryAction = { workspace.restartMjpegStream() },
                        )
                        currentDevice == null -> MjpegState(
                            MjpegStreamState.Placeholder(strings.videoServiceDisabled),
                            singleDevice = true,
                            retryAction = { workspace.restartMjpegStream() },
                        )
                        else -> MjpegVideoArea(
                            deviceId = currentDevice.id,
                            singleDevice = true,
                            streamUrlFor = workspace::mjpegStreamUrlFor,
                            retryAction = { workspace.restartMjpegStream() },
                        )
                    }
                    // Actions and channel presets exist only for a current device; without one,
                    // only the selectDevice text is shown.
                    if (currentDevice != null) {
                        Spacer(Modifier.height(DeviceDefaults.CONTENT_GAP))
                        // A rescan tap shows the indicator, clears any old hint and bumps
                        // rescanTrigger before asking the workspace to rescan. The 1.5 s effect
                        // then ends the indicator.
                        DeviceWorkspaceActions(
                            activeId = currentDevice.id,
                            locateBlinking = locateBlinking,
                            progress = progress,
                            isRescanActive = isRescanActive,
                            rescanHint = rescanHint,
                            onLocate = { workspace.locateDevice(currentDevice.id) },
                            onPickFirmware = onPickFirmware,
                            onFirmwareConfirm = workspace::confirmFirmwareUpgrade,
                            onRescan = {
                                isRescanActive = true
                                rescanHint = null
                                rescanTrigger += 1
                                workspace.rescanDevices()
                            },
                        )
                        Spacer(Modifier.height(DeviceDefaults.CONTENT_GAP))
                        // Both preset buttons go through workspace.onChannelChange with the
                        // channel id, the preset mode and the locked flag the section reports.
                        ChannelWorkspaceSection(
                            device = currentDevice,
                            channels = channels,
                            isChannelEnabled = workspace::isChannelEnabled,
                            onReload = workspace::reloadChannels,
                            onPresetOn = { id, locked ->
                                workspace.onChannelChange(id, PresetMode.STATE_PRESET_ON, locked)
                            },
                            onPresetOff = { id, locked ->
                                workspace.onChannelChange(id, PresetMode.STATE_PRESET_OFF, locked)
                            },
                        )
                    } else {
                        Text(
                            text = strings.selectDevice,
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Drawn after the Column in the same Box, so it sits on top, aligned to the end
                // edge. A device being cleared hides the panel, but detailOpen keeps its value.
                if (detailOpen && currentDevice != null) {
                    Box(Modifier.fillMaxSize()) {
                        Surface(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .width(DeviceDefaults.CHANNEL_DETAIL_WIDTH)
                                .fillMaxHeight()
                                .padding(top = DeviceDefaults.WORKSPACE_PADDING),
                            shape = RoundedCornerShape(DeviceDefaults.SHEET_CORNER_RADIUS),
                            tonalElevation = 3.dp,
                            color = colors.surface,
                        ) {
                            // wifiError is always null here, and saving Wi-Fi goes through
                            // workspace.saveWifi. Name and address commits use the activeId
                            // parameter, not currentDevice.id. onOpenChange lets the panel close
                            // itself.
                            DeviceDetailPanel(
                                device = currentDevice,
                                wifi = wifiSettings,
                                wifiSaving = wifiSaving,
                                wifiError = null,
                                onDeviceNameCommit = { name ->
                                    commitName(devices, activeId, workspace, name)
                                },
                                onDeviceAddressCommit = { address ->
                                    commitAddress(devices, activeId, workspace, address)
                                },
                                onWifiSave = workspace::saveWifi,
                                onOpenChange = { detailOpen = it },
                            )
                        }
                    }
                }
            }
        }
    }
}
