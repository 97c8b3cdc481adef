/*
 * Draws the console workspace: a header with all-on and all-off controls, then either an empty
 * card with a rescan action when there is no device, or the device's channels. The wideShort flag
 * picks one of two layouts: tight padding with a channel grid, or window margins with a summary
 * card, a titled count and one row per channel. The state holders are created by the caller and
 * only read or written here, so changes made through them recompose whichever screens read them.
 * The three action factories at the bottom wrap calls into lambdas, and remember keeps each lambda
 * across recompositions while its keys are unchanged.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import kotlinx.coroutines.CoroutineScope

/**
 * Takes already-resolved texts, flags and state holders rather than computing them, so invoke only
 * arranges content and wires callbacks; every flag and text is fixed for the life of one instance.
 */
internal class ConsoleWorkspaceScreenContent(
    private val wideShort: Boolean,
    private val data: ConsoleData,
    private val interlockActive: Boolean,
    private val interlockText: String,
    private val canAllOn: Boolean,
    private val canAllOff: Boolean,
    private val devices: DeviceManager,
    private val tags: TagDatabase,
    private val poweredOnFormat: String,
    private val nothingOnText: String,
    private val nothingOffText: String,
    private val scanning: MutableState<Boolean>,
    private val scanningText: String,
    private val scope: CoroutineScope,
    private val scanNotFoundText: String,
    private val selectedChannel: Channel?,
    private val selectedId: MutableState<String>,
    private val detailOpen: MutableState<Boolean>,
    private val feedback: MutableState<String>,
    private val showFeedback: (String) -> Unit,
    private val confirmCount: MutableIntState,
    private val confirmAllOff: MutableState<Boolean>,
    private val compact: Boolean
    ) {
    /**
     * Being an operator invoke, an instance is called like a composable function, content(), and
     * both branches scroll vertically so long channel lists stay reachable.
     */
    @Composable
    operator fun invoke() {
        // Wide but short windows get tight padding and a channel grid instead of rows.
        if (wideShort) {
            // Uses fixed 8 by 4 dp padding instead of the window margin token used by the other
            // branch.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        horizontal = 8.dp,
                        vertical = 4.dp
                    )
                    .testTag("console-wide-short-content"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Receives the current feedback string directly, so any showFeedback call that
                // updates the feedback holder shows up here on the next recomposition.
                ConsoleHeader(
                    singleRow = false,
                    wideShort = true,
                    channels = data.channels,
                    device = data.device,
                    feedback = feedback.value,
                    interlockActive = interlockActive,
                    interlockText = interlockText,
                    canAllOn = canAllOn,
                    canAllOff = canAllOff,
                    onAllOn = remember(devices, tags, poweredOnFormat, nothingOnText) {
                        // The lambda is rebuilt only when devices, tags or one of the two texts
                        // change; otherwise the header keeps getting the same instance.
                        allOnAction(
                            devices = devices,
                            tags = tags,
                            showFeedback = showFeedback,
                            poweredOnFormat = poweredOnFormat,
                            nothingOnText = nothingOnText
                        )
                    },
                    onAllOff = remember(devices, tags, nothingOffText) {
                        // Keyed on devices, tags and the off text; the confirmation holders are
                        // captured by reference, so writes through them are seen without
                        // rebuilding the lambda.
                        allOffAction(
                            devices = devices,
                            showFeedback = showFeedback,
                            nothingOffText = nothingOffText,
                            tags = tags,
                            confirmCount = confirmCount,
                            confirmAllOff = confirmAllOff
                        )
                    }
                )
                // Smaller gap than the compact or section tokens used in the other layout.
                Spacer(Modifier.height(4.dp))
                // A null device is the only case that shows the empty card; the channel list is
                // never drawn without a device.
                if (data.device == null) {
                    // The minimum height here is 160 dp, against 200 dp in the roomier layout, to
                    // fit the short window.
                    ConsoleEmptyCard(
                        scanning = scanning.value,
                        onRescan = remember(scanning, scanningText, devices, scope, scanNotFoundText) {
                            // Passes the scanning holder itself, not its value, so the rescan path
                            // can change it and the card above will follow through scanning.value.
                            emptyAction(
                                showFeedback = showFeedback,
                                scanningText = scanningText,
                                devices = devices,
                                scope = scope,
                                scanning = scanning,
                                scanNotFoundText = scanNotFoundText
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 160.dp)
                    )
                } else {
                    // The grid replaces both the summary card and the row list of the other
                    // layout; a null selectedChannel leaves no cell selected.
                    ConsoleChannelGrid(
                        device = data.device,
                        channels = data.channels,
                        selectedChannelId = selectedChannel?.id,
                        onSelect = { selectChannel(selectedId, detailOpen, it) }
                    )
                }
            }
        } else {
            // Padding comes from the window content margin token, applied evenly on all four
            // sides.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(all = HubTokens.SpaceSemantic.windowContentMargin.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Identical to the wide-short header apart from wideShort = false, so both layouts
                // offer the same all-on and all-off behaviour.
                ConsoleHeader(
                    singleRow = false,
                    wideShort = false,
                    channels = data.channels,
                    device = data.device,
                    feedback = feedback.value,
                    interlockActive = interlockActive,
                    interlockText = interlockText,
                    canAllOn = canAllOn,
                    canAllOff = canAllOff,
                    onAllOn = remember(devices, tags, poweredOnFormat, nothingOnText) {
                        allOnAction(
                            devices = devices,
                            tags = tags,
                            showFeedback = showFeedback,
                            poweredOnFormat = poweredOnFormat,
                            nothingOnText = nothingOnText
                        )
                    },
                    onAllOff = remember(devices, tags, nothingOffText) {
                        allOffAction(
                            devices = devices,
                            showFeedback = showFeedback,
                            nothingOffText = nothingOffText,
                            tags = tags,
                            confirmCount = confirmCount,
                            confirmAllOff = confirmAllOff
                        )
                    }
                )
                // compact picks the betweenGroups token; otherwise the larger-named
                // betweenSections token sets the gap.
                Spacer(
                    Modifier.height(
                        (if (compact) HubTokens.SpaceSemantic.betweenGroups else HubTokens.SpaceSemantic.betweenSections).dp
                    )
                )
                // Same null test as the other layout, so both agree on when the empty state
                // applies.
                if (data.device == null) {
                    // A 200 dp minimum keeps the empty card prominent when there is room.
                    ConsoleEmptyCard(
                        scanning = scanning.value,
                        onRescan = remember(scanning, scanningText, devices, scope, scanNotFoundText) {
                            // Same construction as the wide-short rescan, so both layouts rescan
                            // identically.
                            emptyAction(
                                showFeedback = showFeedback,
                                scanningText = scanningText,
                                devices = devices,
                                scope = scope,
                                scanning = scanning,
                                scanNotFoundText = scanNotFoundText
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 200.dp)
                    )
                } else {
                    // Shown only in this layout; the grid layout has no summary.
                    ConsoleSummaryCard(device = data.device, channels = data.channels)
                    Spacer(Modifier.height(16.dp))
                    // The section title fills the localized template with the channel count as
                    // text; with five channels the argument is "5".
                    Text(
                        consoleArgs(
                            consoleText("ConsolePage.k7a8d5dbd"),
                            data.channels.size.toString()
                        ),
                        color = LocalHubColors.current.text,
                        fontSize = HubTokens.Font.sectionTitleSize.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = (HubTokens.Font.sectionTitleSize * 1.25f).sp
                    )
                    Spacer(Modifier.height(16.dp))
                    // An 8 dp gap separates rows; a device with no channels leaves this column
                    // empty under the title.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A row is selected when its id equals the selected channel's id; with no
                        // selected channel the comparison is false for every row.
                        data.channels.forEach { channel ->
                            ConsoleChannelRow(
                                device = data.device,
                                channel = channel,
                                selected = channel.id == selectedChannel?.id,
                                onClick = { selectChannel(selectedId, detailOpen, channel.id) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 选中通道并打开详情。 */
internal fun selectChannel(selectedId: MutableState<String>, detailOpen: MutableState<Boolean>, channelId: String) {
    // Writing the id and then opening detail means any reader of detailOpen finds selectedId
    // already naming the tapped channel; choosing the same channel again just reopens detail.
    selectedId.value = channelId
    detailOpen.value = true
}

/**
 * Builds the callback without running anything; each invocation calls powerAllOn with the captured
 * arguments, so the work happens only on click.
 */
internal fun allOnAction(devices: DeviceManager, tags: TagDatabase, showFeedback: (String) -> Unit, poweredOnFormat: String, nothingOnText: String): () -> Unit =
    { powerAllOn(devices, tags, showFeedback, poweredOnFormat, nothingOnText) }

/**
 * Like allOnAction it defers work until clicked, then hands requestAllOff the confirmation count
 * and flag holders along with the device, tag and text inputs.
 */
internal fun allOffAction(
    devices: DeviceManager,
    showFeedback: (String) -> Unit,
    nothingOffText: String,
    tags: TagDatabase,
    confirmCount: MutableIntState,
    confirmAllOff: MutableState<Boolean>,
): () -> Unit = { requestAllOff(devices, showFeedback, nothingOffText, tags, confirmCount, confirmAllOff) }

/**
 * Defers rescan until clicked, giving it the coroutine scope and the scanning holder so scanning
 * can run and report without blocking the click.
 */
internal fun emptyAction(
    showFeedback: (String) -> Unit,
    scanningText: String,
    devices: DeviceManager,
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    scanNotFoundText: String,
): () -> Unit = { rescan(showFeedback, scanningText, devices, scope, scanning, scanNotFoundText) }
