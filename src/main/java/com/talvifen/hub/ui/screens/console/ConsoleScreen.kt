/*
 * Renders the device console workspace: a header with bulk power actions and feedback, a channel
 * list, and a detail panel for the selected channel, or an empty card when there is no device.
 * ConsoleWorkspaceScreen holds the per-device UI state and picks either a side-by-side layout
 * (expanded window) or a single column where picking a channel swaps the list for its detail. Bulk
 * power actions run through the top-level helpers powerAllOn, requestAllOff and powerAllOff, which
 * write to TagDatabase and report back through a shared feedback callback. Switching all channels
 * off is a two-step flow: requestAllOff counts the powered channels and raises a confirm dialog,
 * and only its confirm button calls powerAllOff. rescan starts a device scan and clears its
 * scanning flag after a fixed wait.
 */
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
import com.talvifen.hub.ui.shell.isWideShort
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.LocalHubColors
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talvifen.hub.ui.components.HubToggle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ConsoleWorkspaceScreen(
    tags: TagDatabase,
    devices: DeviceManager,
    samples: SampleBuffer,
    deviceId: String,
) {
    // Supplies the device, its channels and the full device list read below; it is rebuilt from
    // tags and devices for the given deviceId.
    val data = rememberConsoleData(tags, devices, deviceId)
    val envelope = LocalWindowEnvelope.current
    val isCompact = envelope == WindowEnvelope.COMPACT
    val isExpanded = envelope == WindowEnvelope.EXPANDED
    val scope = rememberCoroutineScope()
    // Keyed on deviceId, so moving to another device gives a fresh store. It is plain remember,
    // not saveable, so a configuration change also starts it empty.
    val signalStore = remember(deviceId) { ConsoleSignalStore() }
    // 选中通道持久化：存的是通道 id，key 带上 deviceId，每台设备各记一份。
    var selectedId by rememberSaveable(deviceId) { mutableStateOf("") }
    // The initial empty id matches no channel, so the first channel is shown until the user picks
    // one. A stale id, for example for a channel that has disappeared, falls back the same way.
    // With no channels this is null.
    val channel = data.channels.firstOrNull { it.id == selectedId } ?: data.channels.firstOrNull()
    // 非展开布局下：详情是否铺满整个内容区。
    var expanded by rememberSaveable(deviceId) { mutableStateOf(false) }
    // Frozen state is kept per channel id in one set per device. The custom saver lets the set
    // survive recreation alongside selectedId and expanded.
    var frozenIds by rememberSaveable(deviceId, stateSaver = frozenIdsSaver) { mutableStateOf(emptySet<String>()) }
    // Plain remember: a pending feedback message and its timer are lost on a configuration change,
    // unlike the saveable selection state above.
    var feedback by remember { mutableStateOf("") }
    // 每次反馈自增一次，同一文案重复出现时也会重新计时。
    var feedbackSeq by remember { mutableIntStateOf(0) }
    // Kept as a State object, not only as a delegate, so the non-composable rescan helper can
    // write .value directly.
    val scanningState = remember { mutableStateOf(false) }
    val scanning by scanningState
    // 全关二次确认：点"全关"先弹确认弹窗，用户确认后才真正下发 powerAllOff。
    val confirmAllOffState = remember { mutableStateOf(false) }
    // Both the dialog flag and the count are handed to requestAllOff as State objects. The
    // delegates here only read or clear them during composition.
    var confirmAllOff by confirmAllOffState
    val confirmCountState = remember { mutableIntStateOf(0) }
    val confirmCount by confirmCountState
    // Bumping the counter restarts the effect below even when the new text equals the current one.
    val showFeedback: (String) -> Unit = { message ->
        feedback = message
        feedbackSeq += 1
    }
    // Changing the key cancels the previous delay and starts a new one. For example, two messages
    // shown 1 second apart leave the second visible for the full duration, not for the remainder
    // of the first timer. On first composition the sequence is 0 and the text is empty, so nothing
    // waits.
    LaunchedEffect(feedbackSeq) {
        if (feedback.isNotEmpty()) {
            delay(HubTokens.Console.feedbackDurationMs.toLong())
            feedback = ""
        }
    }

    // Only online devices count toward the header's enabled states; offline devices never block or
    // enable the bulk buttons.
    val onlineList = data.deviceList.filter { it.online }
    // A device counts as interlocked if either its own flag or the tag database says so. One
    // interlocked device disables "all on" for every device, even though powerAllOn itself only
    // skips interlocked devices one by one.
    val anyInterlock = onlineList.any { it.interlockEnabled || tags.isInterlockEnabled(it.id) }
    val powerAllEnabled = onlineList.isNotEmpty() && !anyInterlock
    // Counts powered channels the same way requestAllOff does (online devices, powerOn regardless
    // of the channel's own online flag), so "all off" is enabled exactly when that helper would
    // open the dialog.
    val anyPowerOn = onlineList.sumOf { d -> tags.channels(d.id).count { it.powerOn } } > 0

    // Strings are resolved here during composition so that the plain helper functions below
    // receive ready-made text and format arguments.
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
            // Positional arguments: singleRow = true and wideShort = false, so the header always
            // uses its single-row branch in this layout.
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
            // With no device, the whole area below the header becomes the rescan card, regardless
            // of any remembered selection.
            if (data.device == null) {
                ConsoleEmptyCard(
                    scanning = scanning,
                    onRescan = {
                        rescan(showFeedback, tScanning, devices, scope, scanningState, tScanNotFound)
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
            } else {
                // Copied into a local val so the null check and the frozen-toggle lambdas below
                // all use the same channel instance.
                val selChannel = channel
                // BoxWithConstraints exposes maxWidth, which sizes the rail from the space
                // actually left after window padding.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    val gap = HubTokens.SpaceSemantic.betweenSections.dp
                    // 左列宽 = 扣除间隙后的 1/4，钳到 [railMinWidth, railMaxWidth]；右列自适应剩余。
                    val railWidth = ((maxWidth - gap) / 4)
                        .coerceIn(HubTokens.Console.railMinWidth.dp, HubTokens.Console.railMaxWidth.dp)
                    Row(modifier = Modifier.fillMaxSize()) {
                        // Example: if the box were 1016dp wide with a 16dp gap, the rail would be
                        // (1016 - 16) / 4 = 250dp before clamping. The detail panel takes the rest
                        // through weight(1f).
                        ConsoleRail(
                            device = data.device,
                            channels = data.channels,
                            selectedChannelId = selChannel?.id,
                            onSelect = { selectedId = it },
                            modifier = Modifier.width(railWidth).fillMaxHeight(),
                        )
                        Spacer(Modifier.width(gap))
                        if (selChannel != null) {
                            // Freezing is per channel: switching channels shows each one's own
                            // frozen state from the shared set.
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
                                        // Set plus or minus creates a new set, so the saveable
                                        // state sees a new value and recomposes. Adding an id
                                        // already present or removing an absent one leaves the set
                                        // equal.
                                        frozenIds = frozenIds + selChannel.id
                                    } else {
                                        frozenIds = frozenIds - selChannel.id
                                    }
                                },
                                Modifier.weight(1f).fillMaxHeight(),
                            )
                        } else {
                            // Shown only when the device has no channels, since channel otherwise
                            // falls back to the first one.
                            EmptyDetailCard(Modifier.weight(1f).fillMaxHeight())
                        }
                    }
                }
            }
        }
    } else {
        // 非展开布局：单列；选中通道后详情铺满，返回键收起。
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // 宽而矮（横屏）的窗口走宽短布局；紧凑档由 ConsoleHeader 自己按窗口档位判断。
            val wideShort = isWideShort(maxWidth.value, maxHeight.value)
            Column(modifier = Modifier.fillMaxSize()) {
                // singleRow = false here, so the header chooses between its wide-short, compact
                // and tall branches itself.
                ConsoleHeader(
                    false,
                    wideShort,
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
                // The detail view needs both the expanded flag and a resolved channel. With
                // expanded true but no channels, the rail is shown instead.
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
                    // Same per-channel frozen lookup as the expanded layout, sharing frozenIds, so
                    // a frozen channel stays frozen when the window crosses the expanded
                    // threshold.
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
                    // Picking a channel both stores it and switches this column to its detail;
                    // back then returns to the list.
                    ConsoleRail(
                        device = data.device,
                        channels = data.channels,
                        selectedChannelId = compactSelected?.id,
                        onSelect = {
                            selectedId = it
                            expanded = true
                        },
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                }
            }
        }
        // Enabled only while the detail is open, so on the list back presses go to the next
        // handler instead of being swallowed. It sits only in the non-expanded branch, because the
        // expanded layout has no collapse state.
        BackHandler(enabled = expanded) {
            expanded = false
        }
    }
    // Rendered outside both layout branches, so the dialog works the same in every window size.
    if (confirmAllOff) {
        // confirmCount is the number captured when the dialog opened. powerAllOff recounts when
        // confirmed, so the final feedback can report a different number if channels changed
        // meanwhile.
        val msg = consoleArgs(tConfirmOffFormat, confirmCount.toString()) + "\n\n" + tConfirmOffBody
        // The flag is cleared before powerAllOff runs, so the dialog closes even though the helper
        // writes feedback synchronously. Dismissing only clears the flag and sends nothing.
        HubDialog(
            title = tAllOffTitle,
            text = msg,
            confirmText = tAllOffTitle,
            onConfirm = {
                confirmAllOff = false
                powerAllOff(devices, tags, showFeedback, tPoweredOff, tNothingOff)
            },
            onDismiss = { confirmAllOff = false },
            dismissLabel = consoleText("ConsolePage.k4d0b4688"),
            destructive = true,
        )
    }
}

// ConsoleHeader 按窗口档位排布页面标题、反馈行、全开/全关按钮与设备状态。
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ConsoleHeader(
    singleRow: Boolean,
    wideShort: Boolean,
    channels: List<Channel>,
    device: Device?,
    feedback: String,
    interlockActive: Boolean,
    interlockText: String,
    canAllOn: Boolean,
    canAllOff: Boolean,
    onAllOn: () -> Unit,
    onAllOff: () -> Unit
) {
    // Branch order matters: singleRow wins over wideShort, which wins over the compact envelope. A
    // wide-short window in the compact envelope therefore gets the FlowRow layout.
    val colors = LocalHubColors.current
    // 四种布局：单行、宽短、紧凑、宽高。
    val envelope = LocalWindowEnvelope.current
    val compact = envelope == WindowEnvelope.COMPACT
    // dense：反馈框改用按行高推导的最小高度。
    val dense = compact || wideShort
    // Button height depends only on wideShort, so every other branch shares the same height.
    val buttonHeight = consoleButtonHeight(wideShort).dp
    // The Boolean chooses whether the subtitle is shown; only the wide-short branch hides it, to
    // save vertical space.
    val titleBlock: @Composable (Boolean) -> Unit = { showSubtitle ->
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // In wide-short mode the title is limited to one line with an ellipsis; elsewhere it
            // wraps freely. Line height is 1.2 times the title size, for example 24sp giving
            // 28.8sp.
            Text(
                text = consoleText("ConsolePage.k80959ffa"),
                color = colors.text,
                fontSize = HubTokens.Font.pageTitleSize.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = (HubTokens.Font.pageTitleSize * 1.2f).sp,
                maxLines = if (wideShort) 1 else Int.MAX_VALUE,
                overflow = if (wideShort) TextOverflow.Ellipsis else TextOverflow.Clip
            )
            if (showSubtitle) {
                Text(
                    text = consoleText("ConsolePage.kf5b94c23"),
                    color = colors.textSecondary,
                    fontSize = HubTokens.Font.bodySize.sp,
                    lineHeight = (HubTokens.Font.bodySize * 1.25f).sp
                )
            }
        }
    }
    val feedbackBox: @Composable () -> Unit = {
        // dense 档按行高推导最小高度，其余档固定高度。
        val density = LocalDensity.current
        val minHeight = if (dense) {
            // Converting sp to dp through density makes the dense minimum follow the user's font
            // scale. The non-dense height is built directly in dp and stays the same at any font
            // scale.
            with(density) {
                (HubTokens.Font.bodySize * HubTokens.Font.lineHeightRatio)
                    .sp.toDp()
            }
        } else {
            (HubTokens.Font.bodySize * 1.25f).dp
        }
        Box(
            modifier = if (dense) Modifier.heightIn(min = minHeight) else Modifier.height(minHeight),
            contentAlignment = Alignment.TopStart
        ) {
            // Empty text means no message; the timer in ConsoleWorkspaceScreen resets feedback to
            // empty to hide it.
            if (feedback.isNotEmpty()) {
                // wideShort 时单行省略。
                Text(
                    text = feedback,
                    color = colors.accent,
                    fontSize = HubTokens.Font.bodySize.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = (HubTokens.Font.bodySize * 1.25f).sp,
                    maxLines = if (wideShort) 1 else Int.MAX_VALUE,
                    overflow = if (wideShort) TextOverflow.Ellipsis else TextOverflow.Clip,
                    modifier = Modifier.testTag("feedback")
                )
            }
        }
    }
    // Test tags "all-on", "all-off" and "feedback" are what UI tests locate these controls by, so
    // renaming them breaks those tests.
    val allOnButton: @Composable () -> Unit = {
        // 全开不可用且互锁生效时，以互锁说明作为无障碍名称。
        val allOnSemantics = Modifier.semantics {
            // The semantics block sets nothing in other cases, so the button keeps its visible
            // text as its accessible name.
            if (!canAllOn && interlockActive) contentDescription = interlockText
        }
        HubButton(
            text = consoleText("ConsolePage.kce14b3eb"),
            onClick = onAllOn,
            modifier = Modifier.testTag("all-on").then(allOnSemantics),
            variant = HubButtonVariant.Secondary,
            enabled = canAllOn,
            height = buttonHeight,
            contentPadding = consoleButtonContentPadding
        )
    }
    // No interlock description is set here; "all off" is never blocked by interlock, only by there
    // being no powered channel.
    val allOffButton: @Composable () -> Unit = {
        HubButton(
            text = consoleText("ConsolePage.k9e65af80"),
            onClick = onAllOff,
            modifier = Modifier.testTag("all-off"),
            variant = HubButtonVariant.DangerOutline,
            enabled = canAllOff,
            height = buttonHeight,
            contentPadding = consoleButtonContentPadding
        )
    }
    // Shared by the single-row and tall branches. The compact branch places the two buttons in a
    // FlowRow instead, so they can wrap onto separate lines.
    val actions: @Composable () -> Unit = {
        allOnButton()
        Spacer(Modifier.width(8.dp))
        allOffButton()
    }
    if (singleRow) {
        // 单行：标题、反馈、设备胶囊与按钮同一行。
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted spacer pushes feedback, pill and buttons to the end of the row, leaving
            // the title left-aligned.
            titleBlock(true)
            Spacer(Modifier.weight(1f))
            feedbackBox()
            Spacer(Modifier.width(12.dp))
            DevicePill(device)
            Spacer(Modifier.width(12.dp))
            actions()
        }
    } else if (wideShort) {
        // 宽短：标题、状态、总线摘要与按钮在 FlowRow 中换行，反馈在下方。
        Column(Modifier.fillMaxWidth()) {
            // The 44dp minimum keeps the row at least one button-row tall when everything fits on
            // one line; the 4dp vertical spacing applies only when items wrap.
            FlowRow(
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                titleBlock(false)
                CompactDeviceStatus(device)
                // Wide-short is the only branch that shows the inline bus summary; the other
                // branches show the device pill or the status line instead.
                ConsoleBusSummaryInline(device, channels)
                Row(verticalAlignment = Alignment.CenterVertically) { actions() }
            }
            // Placed below the FlowRow so a long message does not compete with the title and
            // buttons for width.
            feedbackBox()
        }
    } else if (compact) {
        // 紧凑：标题 → 状态 → 按钮（FlowRow 可换行）→ 反馈。
        Column(Modifier.fillMaxWidth()) {
            titleBlock(true)
            Spacer(Modifier.height(8.dp))
            CompactDeviceStatus(device)
            Spacer(Modifier.height(4.dp))
            // The FlowRow lets the two buttons stack when a narrow window cannot fit both side by
            // side.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                allOnButton()
                allOffButton()
            }
            Spacer(Modifier.height(4.dp))
            feedbackBox()
        }
    } else {
        // 宽高：标题、设备胶囊与按钮行、反馈依次排列。
        Column(Modifier.fillMaxWidth()) {
            titleBlock(true)
            Spacer(Modifier.height(12.dp))
            // The device pill stays at the start and the weighted spacer pushes the buttons to the
            // end.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                DevicePill(device)
                Spacer(Modifier.weight(1f))
                actions()
            }
            Spacer(Modifier.height(8.dp))
            feedbackBox()
        }
    }
}

// Compact status line: a colored dot for the device's online state and a single-line label.
@Composable
private fun CompactDeviceStatus(device: Device?) {
    val colors = LocalHubColors.current
    // Three-way mapping: no device gives the disabled dot, online gives success, anything else (a
    // known but offline device) gives error. DevicePill and ConsoleEmptyCard use the same keys and
    // colors.
    val dotColor = when {
        device == null -> colors.textDisabled
        device.online -> colors.success
        else -> colors.error
    }
    val label = when {
        device == null -> consoleText("ConsolePage.kf2f3e980")
        device.online -> consoleText("ConsolePage.k0373ff92")
        else -> consoleText("ConsolePage.k211357d2")
    }
    Row(
        modifier = Modifier.testTag("device-status"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(8.dp).background(dotColor, CircleShape))
        // One line with an ellipsis, so the status never pushes the FlowRow items in the
        // wide-short header onto extra lines.
        Text(
            text = label,
            color = colors.textSecondary,
            fontSize = HubTokens.Font.bodySize.sp,
            lineHeight = HubTokens.Font.bodySize.sp * 1.25f,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Pill showing the online state dot and, when a device is known, its name (or id) with the state.
@Composable
private fun DevicePill(device: Device?) {
    val colors = LocalHubColors.current
    val dotColor = when {
        device == null -> colors.textDisabled
        device.online -> colors.success
        else -> colors.error
    }
    val state = when {
        device == null -> consoleText("ConsolePage.kf2f3e980")
        device.online -> consoleText("ConsolePage.k0373ff92")
        else -> consoleText("ConsolePage.k211357d2")
    }
    // Without a device, the pill shows only the state text. Otherwise the name and state go
    // through a format string, with the id used when the display name is empty.
    val label = if (device == null) {
        state
    } else {
        consoleArgs(consoleText("ConsolePage.kac6ba848"), device.displayName().ifEmpty { device.id }, state)
    }
    // The fixed 32dp height and pill radius keep it level with the header buttons in the same row;
    // the label has no line limit.
    Surface(
        modifier = Modifier.height(32.dp).testTag("device-pill"),
        shape = RoundedCornerShape(HubTokens.Radius.pill.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(Modifier.size(8.dp).background(dotColor, CircleShape))
            Text(
                label,
                color = colors.textSecondary,
                fontSize = HubTokens.Font.bodySize.sp,
                lineHeight = HubTokens.Font.bodySize.sp * 1.25f,
            )
        }
    }
}

/**
 * Bordered card that shows the bus summary of a device and its channels.
 */
@Composable
internal fun ConsoleSummaryCard(
  device: Device,
  channels: List<Channel>,
) {
  // Only wraps ConsoleBusSummary in the standard card frame with 16dp padding; all content comes
  // from that composable.
  val colors = LocalHubColors.current
  Surface(
    modifier = Modifier.fillMaxWidth().testTag("bus-summary"),
    shape = RoundedCornerShape(HubTokens.Radius.card.dp),
    color = colors.surface,
    border = BorderStroke(1.dp, colors.border),
  ) {
    Box(modifier = Modifier.padding(16.dp)) {
      ConsoleBusSummary(device = device, channels = channels)
    }
  }
}

/**
 * Card shown when no device is available; the rescan button is disabled while scanning.
 */
@Composable
internal fun ConsoleEmptyCard(
  scanning: Boolean,
  onRescan: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Used in both layouts when data.device is null; the caller's modifier supplies the weight so
  // the card fills the space under the header.
  val hub = LocalHubColors.current
  Surface(
    modifier = modifier.testTag("console-empty"),
    shape = RoundedCornerShape(HubTokens.Radius.card.dp),
    color = hub.surface,
    border = BorderStroke(1.dp, hub.border),
  ) {
    Column(
      modifier = Modifier.padding(HubTokens.SpaceSemantic.windowContentMargin.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Uses the same disabled dot and no-device key as CompactDeviceStatus and DevicePill, so
        // the three read the same way.
        Box(Modifier.size(8.dp).background(hub.textDisabled, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(
          text = consoleText("ConsolePage.kf2f3e980"),
          color = hub.textSecondary,
          fontSize = HubTokens.Font.bodySize.sp,
          lineHeight = (HubTokens.Font.bodySize * 1.25f).sp,
        )
      }
      Spacer(Modifier.height(16.dp))
      Text(
        text = consoleText("ConsolePage.k88fa0c1b"),
        color = hub.text,
        fontSize = HubTokens.Font.sectionTitleSize.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (HubTokens.Font.sectionTitleSize * 1.25f).sp,
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = consoleText("ConsolePage.kd9b1f048"),
        color = hub.textSecondary,
        fontSize = HubTokens.Font.bodySize.sp,
        lineHeight = (HubTokens.Font.bodySize * 1.25f).sp,
      )
      Spacer(Modifier.height(8.dp))
      // Disabled while scanning. Because rescan sets the flag before starting its wait, repeated
      // taps cannot start overlapping scans until the wait ends.
      AccentOutlineButton(
        text = consoleText("ConsolePage.k7b3a48e2"),
        enabled = !scanning,
        onClick = onRescan,
        modifier = Modifier.testTag("rescan"),
      )
    }
  }
}

/**
 * Outlined button drawn on a transparent Surface: border and text use the accent color when
 * enabled, and the border and disabled-text colors otherwise. A disabled Surface does not react to
 * clicks, so onClick is only reached while enabled.
 */
@Composable
private fun AccentOutlineButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hub = LocalHubColors.current
    Surface(
        onClick = onClick,
        modifier = modifier.height(32.dp),
        enabled = enabled,
        shape = RoundedCornerShape(HubTokens.Radius.control.dp),
        color = Color.Transparent,
        border = BorderStroke(1.dp, if (enabled) hub.accent else hub.border),
    ) {
        Box(modifier = Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            Text(
                text = text,
                color = if (enabled) hub.accent else hub.textDisabled,
                fontSize = HubTokens.Font.bodySize.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Empty bordered card that fills the detail column in the expanded layout when there is no channel
 * to show, keeping the two-column frame intact.
 */
@Composable
private fun EmptyDetailCard(modifier: Modifier = Modifier) {
    val colors = LocalHubColors.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(HubTokens.Radius.card.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
    }
}

// 通道详情：状态、名称、线路开关、读数、下游 USB 与离线提示，末尾接信号与统计。
@Composable
internal fun ConsoleDetailPanel(
    device: Device,
    channel: Channel,
    deviceId: String,
    tags: TagDatabase,
    samples: SampleBuffer,
    signalStore: ConsoleSignalStore,
    frozen: Boolean,
    onFrozenChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val colors = LocalHubColors.current
    // 线路控制与清零只在设备和通道都在线时可用。
    val live = device.online && channel.online
    val measurable = isChannelMeasurable(device, channel)
    val dash = consoleText("ConsolePage.k1b93795b")
    // The status label depends on the device's online flag together with the channel, so an
    // offline device shows the offline label even for a channel that reports power.
    val status = when (channelStatus(device.online, channel)) {
        ChannelStatus.Powered -> consoleText("ChannelDetailPanel.k1d708e40")
        ChannelStatus.Off -> consoleText("ChannelDetailPanel.kd992bd25")
        ChannelStatus.Offline -> consoleText("ChannelDetailPanel.k211357d2")
    }
    val lineText: @Composable (Boolean) -> String = { on -> consoleText(if (on) "LineStatusRow.k7d7eabc3" else "LineStatusRow.k3ed4150b") }
    // Keyed on device and channel, so switching channels cancels any edit in progress and drops
    // its draft. These are not saveable, so a configuration change also ends editing, while
    // usbOpen below survives it.
    var editing by remember(deviceId, channel.id) { mutableStateOf(false) }
    var nameDraft by remember(deviceId, channel.id) { mutableStateOf(channel.name) }
    var usbOpen by rememberSaveable(deviceId, channel.id) { mutableStateOf(false) }
    // usbGeneration 每次插拔自增，作为 key 重新读取下游 USB 信息。
    val usbGeneration = tags.usbGeneration(deviceId, channel.id)
    // Without usbGeneration in the keys, the cached USB info would stay stale after a plug or
    // unplug on the same channel.
    val usb = remember(deviceId, channel.id, usbGeneration) { tags.usbDevice(deviceId, channel.id) }
    val labelStyle: @Composable (String) -> Unit = { Text(it, color = colors.textSecondary, fontSize = HubTokens.Font.captionSize.sp) }
    Surface(
        modifier = modifier.testTag("channel-detail"),
        shape = RoundedCornerShape(HubTokens.Radius.card.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(consoleText("ChannelDetailPanel.k095a8a5c"), Modifier.weight(1f), colors.text, fontSize = HubTokens.Font.sectionTitleSize.sp, fontWeight = FontWeight.SemiBold)
                Text(status, Modifier.testTag("detail-status"), colors.textSecondary, fontSize = HubTokens.Font.bodySize.sp)
            }
            labelStyle(consoleText("ChannelDetailPanel.k32f9c990"))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (editing) {
                    OutlinedTextField(nameDraft, { nameDraft = it }, Modifier.weight(1f).testTag("channel-name-field"), singleLine = true)
                    HubButton(consoleText("ChannelDetailPanel.kfadf24db"), {
                        // 空白或与 id 相同的名称由 TagDatabase 还原为未命名。
                        tags.setChannelName(deviceId, channel.id, nameDraft)
                        editing = false
                    }, Modifier.testTag("channel-name-save"))
                } else {
                    Text(channel.displayName(), Modifier.weight(1f).testTag("channel-name"), colors.text, fontSize = HubTokens.Font.bodySize.sp)
                    HubButton(consoleText("ChannelDetailPanel.k1cd80fd7"), {
                        // The draft restarts from the stored name, not the display name, so an
                        // unnamed channel opens with an empty field or whatever name the tag
                        // database holds.
                        nameDraft = channel.name
                        editing = true
                    }, Modifier.testTag("channel-rename"), HubButtonVariant.Secondary)
                }
            }
            labelStyle(consoleText("ChannelDetailPanel.k6290856f"))
            // Power can only change while both device and channel are online; the caption shows
            // the current on/off text.
            HubToggle(consoleText("ChannelDetailPanel.k016e6e10"), channel.powerOn, Modifier.testTag("line-power"), live, lineText(channel.powerOn)) {
                tags.setPower(deviceId, channel.id, it)
            }
            // 数据链路跟随供电：供电断开时不可切换，并提示需先接通供电。
            HubToggle(
                consoleText("ChannelDetailPanel.k2b6e31cd"),
                channel.dataLineOn,
                Modifier.testTag("line-data"),
                live && channel.powerOn,
                if (channel.powerOn) lineText(channel.dataLineOn) else consoleText("ChannelDetailPanel.ked204eaf"),
            ) { tags.setDataLine(deviceId, channel.id, it) }
            // Each value shows a dash when the channel is not measurable, so stale numbers from an
            // offline channel are never displayed.
            val m = channel.measurement
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ReadoutCell(consoleText("ChannelDetailPanel.ka89cb400"), if (measurable) formatWatts(m.power) else dash, "readout-power", Modifier.weight(1f))
                ReadoutCell(consoleText("ChannelDetailPanel.ka561a61e"), if (measurable) formatVolts(m.voltage) else dash, "readout-voltage", Modifier.weight(1f))
                ReadoutCell(consoleText("ChannelDetailPanel.kf1a6f056"), if (measurable) formatAmps(m.current) else dash, "readout-current", Modifier.weight(1f))
                // 点击累计电量清零（TagDatabase.resetEnergy → energyReset）。
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                    tooltip = { PlainTooltip { Text(consoleText("ChannelDetailPanel.ke5f87c5a")) } },
                    state = rememberTooltipState(),
                    modifier = Modifier.weight(1f),
                ) {
                    // The tooltip always shows, but the click only works while live. Resetting
                    // energy goes straight to the tag database with no confirmation.
                    ReadoutCell(
                        consoleText("ChannelDetailPanel.kad885de7"),
                        if (measurable) formatEnergy(m.energy) else dash,
                        "readout-energy",
                        Modifier.clickable(enabled = live, onClickLabel = consoleText("ChannelDetailPanel.ke5f87c5a")) {
                            tags.resetEnergy(deviceId, channel.id)
                        },
                    )
                }
            }
            // The label switches between the open and closed keys, and tapping flips usbOpen,
            // which is saved per device and channel.
            Text(
                consoleText(if (usbOpen) "ChannelDetailPanel.k00eb4617" else "ChannelDetailPanel.kc70f25d2"),
                Modifier.clickable { usbOpen = !usbOpen }.testTag("usb-toggle"),
                colors.text,
                fontSize = HubTokens.Font.bodySize.sp,
                fontWeight = FontWeight.Medium,
            )
            if (usbOpen) {
                // Both branches use the "usb-info" test tag, so tests find the section whether or
                // not a downstream device has enumerated.
                if (usb.enumerated) {
                    Column(Modifier.testTag("usb-info"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        labelStyle(consoleText("ChannelDetailPanel.vid_pid"))
                        Text("${usb.vid}:${usb.pid}", color = colors.text, fontSize = HubTokens.Font.bodySize.sp)
                        labelStyle(consoleText("ChannelDetailPanel.kabc0ac79"))
                        Text(usb.product, color = colors.text, fontSize = HubTokens.Font.bodySize.sp)
                        labelStyle(consoleText("ChannelDetailPanel.k9debf14c"))
                        Text(usb.serial, color = colors.text, fontSize = HubTokens.Font.bodySize.sp)
                    }
                } else {
                    Text(consoleText("ChannelDetailPanel.k941c27e4"), Modifier.testTag("usb-info"), colors.textSecondary, fontSize = HubTokens.Font.bodySize.sp)
                }
            }
            // Checks only the device, not the channel: an online device with an offline channel
            // shows no note here, although live still disables the controls.
            if (!device.online) {
                Text(consoleText("ChannelDetailPanel.k0618dc5b"), Modifier.testTag("offline-note"), colors.errorText, fontSize = HubTokens.Font.bodySize.sp)
            }
            // Placed last inside the scrolling column, so the signal section scrolls with the
            // details instead of being pinned.
            ConsoleSignalSection(device, channel, deviceId, samples, signalStore, frozen, onFrozenChange, compact = compact)
        }
    }
}

@Composable
private fun ReadoutCell(label: String, value: String, tag: String, modifier: Modifier = Modifier) {
    val colors = LocalHubColors.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = colors.textSecondary, fontSize = HubTokens.Font.captionSize.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, Modifier.testTag(tag), colors.text, fontSize = HubTokens.Font.bodySize.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** 接通在线且未互锁设备上所有在线、未接通的通道，反馈接通路数。 */
internal fun powerAllOn(devices: DeviceManager, tags: TagDatabase, showFeedback: (String) -> Unit, poweredOnFormat: String, nothingOnText: String) {
    // Reads devices.devices() directly, not the screen's device list, so it acts on the manager's
    // current state at tap time.
    var count = 0
    for (d in devices.devices()) {
        // A device is skipped when it is offline or interlocked by either source, matching the
        // anyInterlock check in the screen.
        if (!d.online || d.interlockEnabled || tags.isInterlockEnabled(d.id)) continue
        for (ch in tags.channels(d.id)) {
            // Only online channels that are currently off are switched and counted. Example:
            // channels [on, off, offline-off] on one eligible device give count 1, so the feedback
            // is the format filled with "1". A count of 0 shows the "nothing on" text instead.
            if (ch.online && !ch.powerOn) {
                tags.setPower(d.id, ch.id, true)
                count++
            }
        }
    }
    showFeedback(if (count > 0) consoleArgs(poweredOnFormat, count.toString()) else nothingOnText)
}

/** 统计在线设备上已接通的通道：没有则直接反馈，有则记下路数并打开确认弹窗。 */
internal fun requestAllOff(
    devices: DeviceManager,
    showFeedback: (String) -> Unit,
    nothingOffText: String,
    tags: TagDatabase,
    confirmCount: MutableIntState,
    confirmAllOff: MutableState<Boolean>,
) {
    // Example: device A online with 2 powered channels, device B offline with 3 gives 2. The
    // dialog then opens with 2; at 0, only the feedback is shown and no dialog appears.
    val count = devices.devices().filter { it.online }.sumOf { d -> tags.channels(d.id).count { it.powerOn } }
    if (count == 0) {
        showFeedback(nothingOffText)
    } else {
        // The count is stored before the flag is raised, so the dialog's first composition already
        // reads the right number.
        confirmCount.intValue = count
        confirmAllOff.value = true
    }
}

/** 关断在线设备上所有已接通的通道（离线设备不动），反馈关断路数。 */
internal fun powerAllOff(devices: DeviceManager, tags: TagDatabase, showFeedback: (String) -> Unit, poweredOffFormat: String, nothingOffText: String) {
    var count = 0
    // Unlike powerAllOn, interlocked devices are not skipped and the channel's own online flag is
    // not checked: every powered channel on an online device is switched off and counted.
    for (d in devices.devices().filter { it.online }) {
        for (ch in tags.channels(d.id)) {
            if (ch.powerOn) {
                tags.setPower(d.id, ch.id, false)
                count++
            }
        }
    }
    // Reports the count found at confirm time, which may differ from the number shown in the
    // dialog.
    showFeedback(if (count > 0) consoleArgs(poweredOffFormat, count.toString()) else nothingOffText)
}

/** 等待扫描结果的时长，与监视页、设备页一致。 */
private const val RESCAN_WAIT_MS = 1500L

/** 重新扫描：先提示并置 scanning，等待后清除；仍无设备则提示未发现。 */
internal fun rescan(
    showFeedback: (String) -> Unit,
    scanningText: String,
    devices: DeviceManager,
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    scanNotFoundText: String,
) {
    // The feedback and the scanning flag are set before scan() is called, so the button disables
    // and the message shows on the same frame as the tap.
    showFeedback(scanningText)
    scanning.value = true
    devices.scan()
    // The coroutine belongs to the screen's rememberCoroutineScope, so leaving the screen cancels
    // it and the "not found" message is never shown. The result is judged only by the device count
    // after the fixed wait, not by the scan finishing.
    scope.launch {
        delay(RESCAN_WAIT_MS)
        scanning.value = false
        // When devices are found, no message is posted here; the device card replaces the empty
        // card once the screen data updates.
        if (devices.deviceCount() == 0) showFeedback(scanNotFoundText)
    }
}
