/*
 * Builds the device workspace screen. One DeviceWorkspaceState per set of inputs holds the device,
 * channel, Wi-Fi and firmware flows, and the screen collects them and hands them, with local UI
 * state, to DeviceWorkspaceBoxContent. The state is attached to the caller's scope while shown,
 * and its events become snackbars. Name and address edits snapshot the config before writing the
 * device back to DeviceManager. The header and the channel preset section pick a layout from the
 * window envelope, and the localize functions turn stored Chinese messages into display text at
 * render time.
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
import androidx.compose.runtime.rememberCoroutineScope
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
 * Composition-scoped firmware picking hook. When provided, it is called with a
 * callback that receives the chosen package URI. When null, the workspace
 * opens the system document picker instead.
 */
val LocalFirmwarePicker = staticCompositionLocalOf<((onUriSelected: (String) -> Unit) -> Unit)?> {
    // Null is the default, so the workspace uses the system OpenDocument picker unless an
    // enclosing provider supplies one. As a static local, changing the provided value recomposes
    // everything below the provider, not only the places that read it.
    null
}

/**
 * Device workspace: header with the device switcher, an offline notice, then either the empty
 * state or the channel defaults beside the device inspector. Every flow and callback is optional;
 * a null one simply feeds nothing into DeviceWorkspaceState.
 */
@Composable
fun DeviceWorkspaceScreen(
    devices: DeviceManager,
    tags: TagDatabase,
    scope: CoroutineScope,
    activeDeviceId: String?,
    /** Selects the device with this id (the header's device switcher). */
    onDeviceRemoved: (String) -> Unit,
    deviceEvents: SharedFlow<DeviceEvent>? = null,
    writeFailures: SharedFlow<WriteFailure>? = null,
    transportFault: StateFlow<String?>? = null,
    wifiSettings: SharedFlow<Pair<String, WifiSettings>>? = null,
    wifiSaveResult: SharedFlow<WifiSaveResult>? = null,
    fwState: SharedFlow<FirmwareUpgradeEvent>? = null,
    onStartFwWifi: ((deviceId: String, uri: String) -> Unit)? = null,
    onFwCancel: ((deviceId: String) -> Unit)? = null,
    isFirmwareUpgrading: ((deviceId: String) -> Boolean)? = null,
    loadWifiSettings: (suspend (deviceId: String) -> WifiSettings?)? = null,
    isPowerReadBackDefault: ((deviceId: String, channelId: String) -> Boolean)? = null,
    onRefreshFromDevice: ((deviceId: String) -> Unit)? = null,
    onSaveWifi: (suspend (deviceId: String, ssid: String, password: String, writePassword: Boolean) -> Unit)? = null,
) {
    // No active device reads as an unknown id: the state then holds no device and the empty state shows.
    val activeId = activeDeviceId ?: ""
    // Read here so the event collector below restarts with matching strings when the language
    // changes.
    val language = LocalAppLanguage.current
    val snackbarHost = remember { SnackbarHostState() }
    val uiScope = rememberCoroutineScope()
    // The state is rebuilt whenever the manager, tag database, active id or any event flow
    // changes, and attach and event collection are keyed on it. The callbacks are only read when
    // the state is built, so changing a callback alone keeps the existing state with the callbacks
    // it was first given.
    val state = remember(devices, tags, activeId, deviceEvents, writeFailures, wifiSettings, wifiSaveResult, fwState) {
        DeviceWorkspaceState(
            devices, tags, activeId, deviceEvents, writeFailures, wifiSettings, wifiSaveResult, fwState,
            onSaveWifi, onStartFwWifi, onFwCancel, isFirmwareUpgrading, loadWifiSettings, isPowerReadBackDefault,
            onRefreshFromDevice,
        )
    }
    // run() lives in the caller's scope while this state is shown; leaving detaches it (and stops a locate blink).
    DisposableEffect(state) {
        // When the key state changes or the screen leaves composition, the old result is disposed
        // before attach runs for the new state, so two states are never attached at once.
        state.attach(scope)
        DeviceWorkspaceDetachResult(state)
    }
    LaunchedEffect(state, language) {
        // Each collection builds a fresh collector from the language and its AppStrings and posts
        // messages through uiScope to the snackbar host. A language switch cancels the old
        // collection and resumes with the new strings.
        state.events.collect(DeviceWorkspaceEventCollector<Unit>(language, appStrings(language), uiScope, snackbarHost))
    }
    // These three use plain remember, not rememberSaveable, so scan status resets if the screen is
    // recreated.
    val scanning = remember { mutableStateOf(false) }
    val scanFeedback = remember { mutableStateOf<String?>(null) }
    // This counter is used only as an effect key. Bumping it restarts the effect below, and 0
    // means no rescan has happened yet.
    val rescanNonce = remember { mutableStateOf(0) }
    // After a rescan, keep the scanning indicator briefly and report when no device is known.
    LaunchedEffect(rescanNonce.value) {
        // Skips the first composition. If the nonce is bumped again within 1500 ms, the running
        // effect is cancelled and the delay starts over, so two bumps 1000 ms apart clear scanning
        // 2500 ms after the first.
        if (rescanNonce.value == 0) return@LaunchedEffect
        delay(1500L)
        scanning.value = false
        // The message is set only when the manager knows zero devices and is never cleared here.
        // With one or more devices, the previous feedback stays as it was.
        if (devices.deviceCount() == 0) scanFeedback.value = "未发现新设备，请检查连接后重试。"
    }
    val pickerFromProvider = LocalFirmwarePicker.current
    // OpenDocument returns null when the picker is dismissed, so nothing starts then. Otherwise
    // the URI string goes to the same startFirmwareUpgrade call the provided picker uses.
    val pickFirmwarePackage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) state.startFirmwareUpgrade(uri.toString())
    }
    // A provided picker takes precedence over the system document picker.
    val pickFirmware: () -> Unit = remember(pickerFromProvider, state, pickFirmwarePackage) {
        {
            // The lambda is rebuilt only when the provider, state or launcher changes, so callers
            // get a stable function across recompositions.
            if (pickerFromProvider != null) pickerFromProvider { uri -> state.startFirmwareUpgrade(uri) }
            else pickFirmwarePackage.launch(arrayOf("*/*"))
        }
    }
    // Null when no fault flow is passed. Otherwise this is the flow's current value, and the
    // screen recomposes on each change.
    val fault = transportFault?.collectAsState()?.value
    // Saveable, so whether the detail panel is open survives configuration changes, unlike the
    // scan state above.
    val detailOpen = rememberSaveable { mutableStateOf(false) }
    val colors = LocalHubColors.current
    Scaffold(
        // Called inside a lambda: a class instance can't stand in for a composable function type at runtime.
        snackbarHost = { DeviceWorkspaceSnackbarHost(snackbarHost)() },
        containerColor = colors.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(innerPadding)) {
            // Every flow is collected here into State objects. The built content object is then
            // invoked with the BoxWithConstraints scope, so it can read the measured constraints.
            DeviceWorkspaceBoxContent(
                LocalWindowEnvelope.current, activeId, onDeviceRemoved, detailOpen, colors, fault, devices,
                state.device.collectAsState(), state.deviceList.collectAsState(), scanning, scanFeedback, rescanNonce,
                state, state.channels.collectAsState(), pickFirmware, uiScope, state.locateBlinking.collectAsState(),
                state.progress.collectAsState(), state.wifiSettings.collectAsState(), state.wifiSaving.collectAsState(),
                state.firmware.collectAsState(), snackbarHost,
            )(this)
        }
    }
}


/**
 * Each call launches its own coroutine because showSnackbar suspends until the message is
 * dismissed. The host shows queued messages one at a time.
 */
internal fun notify(scope: CoroutineScope, snackbarHost: SnackbarHostState, text: String) {
    scope.launch { snackbarHost.showSnackbar(text) }
}

/**
 * Looks up the device fresh from the manager, validates the raw text through commitDeviceName and
 * maps the result to a FieldCommitOutcome. commitAddress below follows the same steps for the
 * address.
 */
internal fun commitName(
    devices: DeviceManager,
    deviceId: String,
    workspace: DeviceWorkspaceState,
    rawName: String,
): FieldCommitOutcome {
    // An id the manager no longer knows counts as Unchanged rather than Rejected, so no error is
    // shown for it.
    val current = devices.deviceById(deviceId) ?: return FieldCommitOutcome.Unchanged
    return when (val commit = commitDeviceName(current, rawName)) {
        is DeviceFieldCommit.Applied -> {
            // The snapshot is taken before updateDevice so it holds the configuration from before
            // this edit. refreshDevice then pushes the updated device into the workspace's flows.
            workspace.captureConfigSnapshot()
            devices.updateDevice(commit.device)
            workspace.refreshDevice()
            // Returns the name stored on the committed device, not the raw text that was typed.
            FieldCommitOutcome.Applied(commit.device.name)
        }
        is DeviceFieldCommit.Rejected -> FieldCommitOutcome.Rejected(commit.error)
        DeviceFieldCommit.Unchanged -> FieldCommitOutcome.Unchanged
    }
}

internal fun commitAddress(
    devices: DeviceManager,
    deviceId: String,
    workspace: DeviceWorkspaceState,
    rawAddress: String,
): FieldCommitOutcome {
    // Same missing-device rule as commitName: an unknown id gives Unchanged.
    val current = devices.deviceById(deviceId) ?: return FieldCommitOutcome.Unchanged
    return when (val commit = commitDeviceAddress(current, rawAddress)) {
        is DeviceFieldCommit.Applied -> {
            // Same order as commitName: snapshot, write, then refresh.
            workspace.captureConfigSnapshot()
            devices.updateDevice(commit.device)
            workspace.refreshDevice()
            // The returned address is the committed device's value, not rawAddress.
            FieldCommitOutcome.Applied(commit.device.address)
        }
        is DeviceFieldCommit.Rejected -> FieldCommitOutcome.Rejected(commit.error)
        DeviceFieldCommit.Unchanged -> FieldCommitOutcome.Unchanged
    }
}

/**
 * Has three layouts. Inline puts everything in one row and takes precedence over the window
 * envelope; compact windows stack the title above a row; other windows use one wider row. In each,
 * the switcher appears only with more than one device, a single resolved device shows its status
 * instead, and a null device with one or no entries shows neither.
 */
@Composable
internal fun DeviceHeader(
    title: String,
    device: Device?,
    deviceList: List<Device>,
    selectedId: String,
    /** Single-row layout: title, device switcher and config button share one row. */
    inline: Boolean = false,
    /** Whether the device configuration button is shown. */
    showConfigButton: Boolean,
    onSelect: (String) -> Unit,
    onConfigure: () -> Unit,
) {
    val colors = LocalHubColors.current
    if (inline) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title takes the free width and is cut to one line, so the switcher and button
            // keep their size.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colors.text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Options pair each device id with its name and online state, so the dropdown reports
            // the selection by id. The label falls back to a generic title while no device is
            // resolved.
            if (deviceList.size > 1) {
                HubDropdown(
                    label = device?.displayName() ?: desktopText("设备与通道"),
                    options = deviceList.map { d ->
                        d.id to "${d.displayName()} · ${desktopText(if (d.online) "在线" else "离线")}"
                    },
                    selected = selectedId,
                    onSelect = onSelect,
                )
            } else if (device != null) {
                // Inline rows use the smaller dot-and-text status rather than the bordered chip.
                CompactDeviceStatus(device)
            }
            if (showConfigButton) {
                HubButton(
                    desktopText("设备配置"),
                    onClick = onConfigure,
                    variant = HubButtonVariant.Secondary,
                    height = hubActionButtonHeight(),
                )
            }
        }
    } else if (LocalWindowEnvelope.current == WindowEnvelope.COMPACT) {
        // Compact windows stack the title above the switcher and config button.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = colors.text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                if (deviceList.size > 1) {
                    HubDropdown(
                        label = device?.displayName() ?: desktopText("设备与通道"),
                        options = deviceList.map { d ->
                            d.id to "${d.displayName()} · ${desktopText(if (d.online) "在线" else "离线")}"
                        },
                        selected = selectedId,
                        modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp),
                        onSelect = onSelect,
                    )
                } else if (device != null) {
                    // Same shrinkable weight as the switcher, so a long device name is cut instead
                    // of pushing the button out of the row.
                    DeviceStatusChip(
                        device,
                        modifier = Modifier.weight(1f, fill = false).padding(end = 8.dp),
                    )
                }
                if (showConfigButton) {
                    HubButton(
                        desktopText("设备配置"),
                        onClick = onConfigure,
                        variant = HubButtonVariant.Secondary,
                        height = hubActionButtonHeight(),
                    )
                }
            }
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colors.text,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            if (deviceList.size > 1) {
                HubDropdown(
                    label = device?.displayName() ?: desktopText("设备与通道"),
                    options = deviceList.map { d ->
                        d.id to "${d.displayName()} · ${desktopText(if (d.online) "在线" else "离线")}"
                    },
                    selected = selectedId,
                    onSelect = onSelect,
                )
            } else if (device != null) {
                DeviceStatusChip(device)
            }
            if (showConfigButton) {
                HubButton(
                    desktopText("设备配置"),
                    onClick = onConfigure,
                    variant = HubButtonVariant.Secondary,
                    height = hubActionButtonHeight(),
                )
            }
        }
    }
}

/**
 * Bordered chip with the device name and online state, its height fixed to HubDimens.buttonHeight.
 */
@Composable
private fun DeviceStatusChip(device: Device, modifier: Modifier = Modifier) {
    val colors = LocalHubColors.current
    Surface(
        modifier = modifier.testTag("device-status-chip"),
        shape = RoundedCornerShape(HubDimens.controlRadius),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Row(
            modifier = Modifier
                .height(HubDimens.buttonHeight)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The name takes a non-filling weight so it is cut with an ellipsis before the online
            // text is squeezed.
            Text(
                text = device.displayName(),
                modifier = Modifier.weight(1f, fill = false),
                color = colors.text,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = desktopText(if (device.online) "在线" else "离线"),
                modifier = Modifier.testTag("device-status-text"),
                color = if (device.online) colors.successText else colors.errorText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Status dot and online/offline text in the status color, with the same
 * testTag as the text in [DeviceStatusChip].
 */
@Composable
private fun CompactDeviceStatus(device: Device) {
    val colors = LocalHubColors.current
    val statusColor = if (device.online) colors.successText else colors.errorText
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A 4 dp corner radius on an 8 dp box draws a full circle.
        Box(
            Modifier.size(8.dp).background(statusColor, RoundedCornerShape(4.dp)),
        )
        Text(
            text = desktopText(if (device.online) "在线" else "离线"),
            modifier = Modifier.testTag("device-status-text"),
            color = statusColor,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Channel power-on preset section with one tile per channel.
 *
 * [wideShort] selects a single-row header over a grid of up to four tiles per row;
 * otherwise the header stacks its hint below the title.
 */
@Composable
internal fun ChannelWorkspaceSection(
    device: Device,
    channels: List<Channel>,
    isDefaultsReadBack: (channelId: String) -> Boolean,
    onReread: () -> Unit,
    onSetDefaultPower: (channelId: String, on: Boolean) -> Unit,
    onSetDefaultData: (channelId: String, on: Boolean) -> Unit,
    wideShort: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Layout choice, checked in order: no channels shows a notice; wideShort uses a dense
    // four-column grid even in a scrolling window; a scrolling, non-wide window stacks one
    // full-width tile per row; only an expanded, non-wide window gets the two-column grid.
    val colors = LocalHubColors.current
    val envelope = LocalWindowEnvelope.current
    // Every window size except expanded scrolls this section itself.
    val scrollParent = envelope != WindowEnvelope.EXPANDED
    // Scrolling is added on top of the caller's modifier, so the caller's size constraints apply
    // to the scrolling column.
    val layoutModifier = if (scrollParent) {
        modifier
            .verticalScroll(rememberScrollState())
            .testTag("device-workspace-scroll")
    } else {
        modifier
    }
    Column(
        modifier = layoutModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (wideShort) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = desktopText("通道上电预设"),
                    color = colors.text,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The wide header swaps the hint for an offline warning in the error color.
                Text(
                    text = desktopText(
                        if (device.online) "设备重新上电后，各通道按这里的设置恢复。"
                        else "设备离线，设置暂不可写。请检查连接后重试。",
                    ),
                    modifier = Modifier.weight(1f),
                    color = if (device.online) colors.textSecondary else colors.errorText,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Offer a re-read while the device is online and any channel is not yet read back.
                if (device.online && channels.any { !isDefaultsReadBack(it.id) }) {
                    HubButton(
                        text = desktopText("重新读取"),
                        onClick = onReread,
                        variant = HubButtonVariant.Secondary,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = desktopText("通道上电预设"),
                    modifier = Modifier.weight(1f),
                    color = colors.text,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Same re-read condition as the wide header.
                if (device.online && channels.any { !isDefaultsReadBack(it.id) }) {
                    HubButton(
                        text = desktopText("重新读取"),
                        onClick = onReread,
                        variant = HubButtonVariant.Secondary,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // Shown whether or not the device is online. In this layout the offline state appears
            // only through tiles built with editable false.
            Text(
                text = desktopText("设备重新上电后，各通道按这里的设置恢复。"),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))
        }
        if (channels.isEmpty()) {
            Text(
                text = desktopText("设备暂未上报通道。"),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else if (wideShort) {
            // Up to four tiles per row.
            ChannelTileGrid(
                channels = channels,
                editable = device.online,
                isSynced = isDefaultsReadBack,
                onDefaultPowerChange = onSetDefaultPower,
                onDefaultDataChange = onSetDefaultData,
                columns = 4,
                dense = true,
            )
        } else if (scrollParent) {
            // One full-width tile per row.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each tile gets its list index and callbacks bound to its channel id. Editing is
                // allowed only while the device is online.
                channels.forEachIndexed { index, channel ->
                    DeviceChannelTile(
                        channel = channel,
                        index = index,
                        editable = device.online,
                        synced = isDefaultsReadBack(channel.id),
                        onDefaultPowerChange = { on -> onSetDefaultPower(channel.id, on) },
                        onDefaultDataChange = { on -> onSetDefaultData(channel.id, on) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        } else {
            ChannelTileGrid(
                channels = channels,
                editable = device.online,
                isSynced = isDefaultsReadBack,
                onDefaultPowerChange = onSetDefaultPower,
                onDefaultDataChange = onSetDefaultData,
                columns = 2,
            )
            // In the expanded case the column is not scrolled, so this weighted spacer takes any
            // leftover height below the grid. The scrolling branches add no spacer.
            Spacer(Modifier.weight(1f))
        }
    }
}

/** Resolves a [DeviceWorkspaceMessage] to text in the active language. */
fun localizeMessage(message: DeviceWorkspaceMessage, lang: AppLanguage, strings: AppStrings): String =
    when (message) {
        is DeviceWorkspaceMessage.Text -> {
            // WiFi save failures keep their Chinese detail after an English prefix.
            if (lang == AppLanguage.EN && message.zh.startsWith("WiFi 保存失败")) {
                "WiFi save failed" + message.zh.removePrefix("WiFi 保存失败")
            } else {
                // Reached for every non-English language, and for English texts without the WiFi
                // prefix. By contrast, a zh text "WiFi 保存失败: timeout" shown in English becomes
                // "WiFi save failed: timeout" above, with the rest left as is.
                desktopTextFor(message.zh, lang)
            }
        }
        is DeviceWorkspaceMessage.ManagerEvent -> localizeManagerEvent(message.raw, lang)
        is DeviceWorkspaceMessage.WriteFailureMessage -> writeFailureMessage(
            WriteFailure("", null, WriteKind.DefaultPower, false, message.reason),
            strings,
        )
        is DeviceWorkspaceMessage.TransportEvent ->
            deviceEventMessage(message.code, strings)
                ?: stickyErrorMessage(message.errorFlags, strings)
                ?: ""
    }

/**
 * Localize a Chinese manager event string at display time. Known exact
 * messages and known prefixes or suffixes are translated; anything else
 * falls through [desktopTextFor].
 */
fun localizeManagerEvent(raw: String, lang: AppLanguage): String {
    // Chinese is the stored language, so it is returned as is. For other languages the branches
    // below are tried top to bottom and the first match wins.
    if (lang == AppLanguage.ZH) return raw
    return when {
        // The suffix is removed if present, and " (simulated)" is appended either way.
        // "开始本地固件升级：fw.bin（模拟）" becomes "Starting local firmware upgrade: fw.bin (simulated)".
        raw.startsWith("开始本地固件升级：") ->
            "Starting local firmware upgrade: " + raw.removePrefix("开始本地固件升级：").removeSuffix("（模拟）") + " (simulated)"
        raw == "固件升级完成（模拟）" -> "Firmware upgrade complete (simulated)"
        raw == "设备离线，定位失败" -> "Device offline; locate failed"
        raw == "闪烁定位中断：设备未响应" ->
            "Blink locate interrupted: device not responding"
        raw == "设备离线，恢复出厂设置失败" ->
            "Device offline; factory reset failed"
        raw == "命令执行成功" -> "Command succeeded"
        // Checked before the "失败：设备未响应" suffix branch, so "命令执行失败：设备未响应" lands here with reason
        // "设备未响应". localizeCommandFailureReason then passes that reason on to desktopTextFor.
        raw.startsWith("命令执行失败：") ->
            "Command failed: " + localizeCommandFailureReason(raw.removePrefix("命令执行失败："))
        raw.startsWith("命令写入失败：") ->
            "Command write failed: " + raw.removePrefix("命令写入失败：")
        // Only the suffix is translated: "定位失败：设备未响应" becomes "定位 failed: device not responding",
        // with the leading part left in Chinese.
        raw.endsWith("失败：设备未响应") ->
            raw.removeSuffix("失败：设备未响应") + " failed: device not responding"
        // Only the prefix is translated; the version text follows unchanged.
        raw.startsWith("开始固件升级：版本 ") ->
            "Starting firmware upgrade: version " + raw.removePrefix("开始固件升级：版本 ")
        raw == "无法读取固件包或文件为空" ->
            "Cannot read firmware package or file is empty"
        raw.startsWith("无法读取固件包：") ->
            "Cannot read firmware package: " + raw.removePrefix("无法读取固件包：")
        raw.startsWith("固件包解析失败：") ->
            "Firmware package parse failed: " + raw.removePrefix("固件包解析失败：")
        // Three plain replacements. "固件包硬件标识 A 与设备 B 不匹配" becomes "Firmware package hardware id A
        // does not match device B ", with a trailing space left where "不匹配" was.
        raw.startsWith("固件包硬件标识 ") ->
            raw.replace("固件包硬件标识", "Firmware package hardware id")
                .replace("与设备", "does not match device")
                .replace("不匹配", "")
        else -> desktopTextFor(raw, lang)
    }
}

// English text for command failure reasons.
private fun localizeCommandFailureReason(reason: String): String = when (reason) {
    "连接故障" -> "connection fault"
    "无活动会话" -> "no active session"
    "命令状态回读超时" -> "command status read-back timed out"
    "设备报告执行失败" -> "device reported execution failure"
    else -> if (reason.startsWith("命令写入失败：")) {
        "command write failed: " + reason.removePrefix("命令写入失败：")
    } else {
        // Only localizeManagerEvent calls this, after its ZH early return, so English is passed
        // directly. A nested "命令写入失败：" reason keeps its detail text unchanged.
        desktopTextFor(reason, AppLanguage.EN)
    }
}
