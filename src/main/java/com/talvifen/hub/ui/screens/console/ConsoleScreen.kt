package com.talvifen.hub.ui.screens.console

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.SampleBuffer
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.ui.components.HubDialog
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope
import kotlinx.coroutines.delay

@Composable
fun ConsoleWorkspaceScreen(
    tags: TagDatabase,
    devices: DeviceManager,
    samples: SampleBuffer,
    deviceId: String,
) {
    val data = rememberConsoleData(tags, devices, deviceId)
    val envelope = LocalWindowEnvelope.current
    val isCompact = envelope == WindowEnvelope.COMPACT
    val isExpanded = envelope == WindowEnvelope.EXPANDED
    val scope = rememberCoroutineScope()
    // A new signal store is created whenever deviceId changes, so signal state never carries over
    // between devices. It is not saveable and is rebuilt after activity recreation.
    val signalStore = remember(deviceId) { ConsoleSignalStore() }
    // 选中通道持久化：存的是通道 id，key 带上 deviceId，每台设备各记一份。
    var selectedId by rememberSaveable(deviceId) { mutableStateOf("") }
    // This falls back to the first channel when the saved id is empty or no longer in the list.
    // The result is null only when the device has no channels.
    val channel = data.channels.firstOrNull { it.id == selectedId } ?: data.channels.firstOrNull()
    // 非展开布局下：详情是否铺满整个内容区。
    var expanded by rememberSaveable(deviceId) { mutableStateOf(false) }
    // Frozen channel ids are kept per device and restored through frozenIdsSaver. The set is
    // replaced rather than mutated, so each toggle triggers recomposition and gets saved.
    var frozenIds by rememberSaveable(deviceId, stateSaver = frozenIdsSaver) { mutableStateOf(emptySet<String>()) }
    var feedback by remember { mutableStateOf("") }
    // 每次反馈自增一次，同一文案重复出现时也会重新计时。
    var feedbackSeq by remember { mutableIntStateOf(0) }
    // This is kept as a State object so rescan can flip it. It is not keyed by deviceId, so a
    // running scan stays visible across device changes.
    val scanningState = rememberSaveable { mutableStateOf(false) }
    val scanning by scanningState
    // 全关二次确认：点"全关"先弹确认弹窗，用户确认后才真正下发 powerAllOff。
    val confirmAllOffState = remember { mutableStateOf(false) }
    var confirmAllOff by confirmAllOffState
    val confirmCountState = remember { mutableIntStateOf(0) }
    val confirmCount by confirmCountState
    // Every call bumps the sequence, so the effect below restarts even when the same message is
    // shown twice.
    val showFeedback: (String) -> Unit = { message ->
        feedback = message
        feedbackSeq += 1
    }
    // A new sequence value cancels the pending delay, so only the latest message's timer clears
    // the text. The empty check skips the first run, where the sequence is 0 and there is no text.
    LaunchedEffect(feedbackSeq) {
        if (feedback.isNotEmpty()) {
            delay(HubTokens.Console.feedbackDurationMs)
            feedback = ""
        }
    }

    val onlineList = data.deviceList.filter { it.online }
    // One interlocked online device, flagged either on the device or in tags, disables power-all
    // for every device.
    val anyInterlock = onlineList.any { it.interlockEnabled || tags.isInterlockEnabled(it.id) }
    // With no online devices, power-all is disabled too.
    val powerAllEnabled = onlineList.isNotEmpty() && !anyInterlock
    // Only channels of online devices are counted; offline ones never mark anything as on.
    val anyPowerOn = onlineList.sumOf { d -> tags.channels(d.id).count { it.powerOn } } > 0

    val tPoweredOnFormat = consoleText("ConsolePage.k53558219")
    val tPoweredOff = consoleText("ConsolePage.kd94374a2")
    val tNothingOn = consoleText("ConsolePage.k64eae15a")
    val tNothingOff = consoleText("ConsolePage.kdd30fdc3")
    val tScanning = consoleText("ConsolePage.k567cc5b0")
    val tScanNotFound = consoleText("ConsolePage.kafac3934")
    val tHeaderHint = consoleText("ConsolePage.k4025bbf1")
    val tConfirmOffFormat = consoleText("ConsolePage.k227835a9")
    val tConfirmOffBody = consoleText("ConsolePage.kd46e0077")
    val tAllOffTitle = consoleText("ConsolePage.k9e65af80")
    // 展开布局：主从式——左通道列表 / 右详情面板。
    if (isExpanded) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(HubTokens.SpaceSemantic.windowContentMargin.dp),
        ) {
            ConsoleHeader(
                true,
                false,
                data.channels,
                data.device,
                feedback,
                anyInterlock,
                tHeaderHint,
                powerAllEnabled,
                anyPowerOn,
                { powerAllOn(devices, tags, showFeedback, tPoweredOnFormat, tNothingOn) },
                { requestAllOff(devices, showFeedback, tNothingOff, tags, confirmCountState, confirmAllOffState) },
            )
            Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenSections.dp))
            if (data.device == null) {
                ConsoleEmptyCard(
                    scanning = scanning,
                    onRescan = {
                        rescan(showFeedback, tScanning, devices, scope, scanningState, tScanNotFound)
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
            } else {
                val selChannel = channel
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    val gap = HubTokens.SpaceSemantic.betweenSections.dp
                    // 左列宽 = 扣除间隙后的 1/4，钳到 [railMinWidth, railMaxWidth]；右列自适应剩余。
                    val railWidth = ((maxWidth - gap) / 4)
                        .coerceIn(HubTokens.Console.railMinWidth.dp, HubTokens.Console.railMaxWidth.dp)
                    Row(modifier = Modifier.fillMaxSize()) {
                        ConsoleRail(
                            device = data.device,
                            channels = data.channels,
                            selectedId = selChannel?.id,
                            onSelect = { selectedId = it },
                            modifier = Modifier.width(railWidth).fillMaxHeight(),
                        )
                        Spacer(Modifier.width(gap))
                        if (selChannel != null) {
                            val detailFrozen = selChannel.id in frozenIds
                            ConsoleDetailPanel(
                                data.device,
                                selChannel,
                                deviceId,
                                tags,
                                samples,
                                signalStore,
                                detailFrozen,
                                { v ->
                                    if (v) {
                                        frozenIds = frozenIds + selChannel.id
                                    } else {
                                        frozenIds = frozenIds - selChannel.id
                                    }
                                },
                                Modifier.weight(1f).fillMaxHeight(),
                            )
                        } else {
                            EmptyDetailCard(Modifier.weight(1f).fillMaxHeight())
                        }
                    }
                }
            }
        }
    } else {
        // 非展开布局：单列；选中通道后详情铺满，返回键收起。
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                ConsoleHeader(
                    false,
                    isCompact,
                    data.channels,
                    data.device,
                    feedback,
                    anyInterlock,
                    tHeaderHint,
                    powerAllEnabled,
                    anyPowerOn,
                    { powerAllOn(devices, tags, showFeedback, tPoweredOnFormat, tNothingOn) },
                    { requestAllOff(devices, showFeedback, tNothingOff, tags, confirmCountState, confirmAllOffState) },
                )
                Spacer(Modifier.height(HubTokens.SpaceSemantic.betweenSections.dp))
                val compactSelected = channel
                if (data.device == null) {
                    ConsoleEmptyCard(
                        scanning = scanning,
                        onRescan = {
                            rescan(showFeedback, tScanning, devices, scope, scanningState, tScanNotFound)
                        },
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                } else if (expanded && compactSelected != null) {
                    val compactFrozen = compactSelected.id in frozenIds
                    ConsoleDetailPanel(
                        data.device,
                        compactSelected,
                        deviceId,
                        tags,
                        samples,
                        signalStore,
                        compactFrozen,
                        { v ->
                            if (v) {
                                frozenIds = frozenIds + compactSelected.id
                            } else {
                                frozenIds = frozenIds - compactSelected.id
                            }
                        },
                        Modifier.fillMaxWidth().weight(1f),
                    )
                } else {
                    // Selecting a channel also opens the detail, which replaces the rail.
                    ConsoleRail(
                        device = data.device,
                        channels = data.channels,
                        selectedId = compactSelected?.id,
                        onSelect = {
                            selectedId = it
                            expanded = true
                        },
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                }
            }
        }
        // This is registered only in the non-expanded layout. While the detail is open, back
        // returns to the rail instead of leaving the screen.
        BackHandler(enabled = expanded) {
            expanded = false
        }
    }
    // The dialog sits outside both layouts, so it appears in either. It closes before powerAllOff
    // runs.
    if (confirmAllOff) {
        // The count goes into the formatted title line, followed by a blank line and then the body
        // text.
        val msg = consoleArgs(tConfirmOffFormat, confirmCount.toString()) + "\n\n" + tConfirmOffBody
        HubDialog(
            title = tAllOffTitle,
            text = msg,
            confirmText = tAllOffTitle,
            onConfirm = {
                confirmAllOff = false
                powerAllOff(devices, tags, showFeedback, tPoweredOff, tNothingOff)
            },
            onDismiss = { confirmAllOff = false },
            dismissText = consoleText("ConsolePage.k4d0b4688"),
            destructive = true,
        )
    }
}
