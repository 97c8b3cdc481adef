/*
 * Draws the app's top toolbar on a Material 3 Surface and picks one of two layouts from the window
 * size class: a single row with a scrolling strip of entries, or a compact two-row column. All
 * values come from the caller and flow back through callbacks, so the toolbar never changes them
 * itself. The only local state is two menu-open flags: the sampling-rate flag lives in HubToolbar
 * and is passed down with a setter, and the device-menu flag lives inside DevicePill. Each entry
 * composable takes an optional TextStyle; the compact layout supplies one, and the wide layout
 * lets each entry fall back to LocalTextStyle.
 */
package com.talvifen.hub.ui.shell

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.strings

/** One entry of the device pill's picker. */
data class DevicePillItem(val id: String, val name: String)

/**
 * The top toolbar — the brand title, the engine knobs and the live device pill.
 *
 * On wider windows the reading order is `[title + entries | device pill]`: the
 * title and the engine entries (sampling · record · TCP · language) share a
 * horizontally scrollable row, while the trailing device pill stays anchored to
 * the right. On Compact the content switches to [CompactToolbarContent].
 */
@Composable
fun HubToolbar(
    samplingHz: Int,
    onSamplingChange: (Int) -> Unit,
    recording: Boolean,
    onToggleRecording: () -> Unit,
    tcpEnabled: Boolean,
    onToggleTcp: () -> Unit,
    /** Long-press on the TCP entry. */
    onLongPressTcp: () -> Unit = {},
    language: AppLanguage,
    onToggleLanguage: () -> Unit,
    activeDeviceId: String,
    activeDeviceName: String?,
    activeDeviceOnline: Boolean?,
    devices: List<DevicePillItem>,
    onSelectDevice: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    val s = strings()
    // Compact windows get the two-row layout with wrapping entries.
    val phone = LocalWindowEnvelope.current == WindowEnvelope.COMPACT
    // The rate-menu flag is held above the layout branch, not inside SamplingEntry, so it survives
    // a switch between the compact and wide layouts while this composable stays in composition.
    var rateMenu by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier.fillMaxWidth().statusBarsPadding(),
        color = colors.surface,
    ) {
        if (phone) {
            // The arguments are passed by position and several share a type (Boolean and () ->
            // Unit), so a swapped pair would still compile; keep this order in step with the
            // CompactToolbarContent parameter list.
            CompactToolbarContent(
                samplingHz, onSamplingChange, rateMenu, { rateMenu = it }, recording,
                onToggleRecording, tcpEnabled, onToggleTcp, onLongPressTcp, language,
                onToggleLanguage, activeDeviceId, activeDeviceName, activeDeviceOnline,
                devices, onSelectDevice,
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HubTokens.Control.buttonHeightComfortable.dp)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The engine entries scroll; the brand title leads and the live
                // device pill stays anchored to the right.
                Row(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title sits inside the scrolling row, so on narrow windows it scrolls
                    // with the entries. Row measures unweighted children first, so the device pill
                    // gets its width before this weighted row. Because fill = false, the row keeps
                    // its content width and is only bounded, and so scrollable, when its content
                    // is wider than what is left.
                    Text(
                        text = s.appName,
                        modifier = Modifier.padding(end = 8.dp),
                        color = colors.text,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // No style is passed in the wide layout, so each entry's Text uses
                    // LocalTextStyle.current where it is drawn.
                    SamplingEntry(samplingHz, rateMenu, { rateMenu = it }, onSamplingChange)
                    RecordEntry(recording, onToggleRecording)
                    TcpEntry(tcpEnabled, onToggleTcp, onLongPressTcp)
                    LanguageEntry(language, onToggleLanguage)
                }
                // This gap stays between the entries and the pill even when the scrolling row is
                // squeezed to its bound.
                Spacer(Modifier.width(8.dp))
                // Without ellipsize the board name keeps its full width, which the unweighted pill
                // gets first, so a long name narrows the entries row rather than the pill.
                DevicePill(
                    activeDeviceId = activeDeviceId,
                    activeDeviceName = activeDeviceName,
                    activeDeviceOnline = activeDeviceOnline,
                    devices = devices,
                    onSelectDevice = onSelectDevice,
                )
            }
        }
    }
}

/**
 * Compact entries panel: a two-row column — a header line carrying the readable
 * brand title and the device pill, and under it the engine entries in a
 * [FlowRow] that wraps onto a second line rather than forcing a horizontal scroll.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CompactToolbarContent(
    samplingHz: Int,
    onSamplingChange: (Int) -> Unit,
    rateMenu: Boolean,
    setRateMenu: (Boolean) -> Unit,
    recording: Boolean,
    onToggleRecording: () -> Unit,
    tcpEnabled: Boolean,
    onToggleTcp: () -> Unit,
    onLongPressTcp: () -> Unit,
    language: AppLanguage,
    onToggleLanguage: () -> Unit,
    activeDeviceId: String,
    activeDeviceName: String?,
    activeDeviceOnline: Boolean?,
    devices: List<DevicePillItem>,
    onSelectDevice: (String) -> Unit,
) {
    val colors = LocalHubColors.current
    val s = strings()
    // Entry labels at body size, with the line height scaled by the token ratio.
    val entryStyle = MaterialTheme.typography.labelLarge.copy(
        fontSize = HubTokens.Font.bodySize.sp,
        lineHeight = (HubTokens.Font.bodySize * HubTokens.Font.lineHeightRatio).sp,
    )
    // The compact column uses 16dp side padding, where the wide row uses 12dp.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // The title is unweighted, so it is measured at full width first. The pill's weight with
        // fill = false then gives it only the leftover width, which is why it must ellipsize.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(HubTokens.Control.buttonHeightComfortable.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = s.appName,
                color = colors.text,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            DevicePill(
                activeDeviceId = activeDeviceId,
                activeDeviceName = activeDeviceName,
                activeDeviceOnline = activeDeviceOnline,
                devices = devices,
                onSelectDevice = onSelectDevice,
                modifier = Modifier.weight(1f, fill = false),
                ellipsize = true,
            )
        }
        // With SpaceBetween, entries spread across the full width, and when they wrap, each line
        // is spread on its own.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // All four entries get the same entryStyle; with, say, a bodySize of 14 and a
            // lineHeightRatio of 1.5, labels render at 14sp on a 21sp line.
            SamplingEntry(samplingHz, rateMenu, setRateMenu, onSamplingChange, entryStyle)
            RecordEntry(recording, onToggleRecording, entryStyle)
            TcpEntry(tcpEnabled, onToggleTcp, onLongPressTcp, entryStyle)
            LanguageEntry(language, onToggleLanguage, entryStyle)
        }
    }
}

/**
 * The Box anchors the DropdownMenu to the button. The caller owns the open flag: a tap sets it
 * true, and a dismissal or a choice sets it false.
 */
@Composable
private fun SamplingEntry(
    samplingHz: Int,
    rateMenu: Boolean,
    setRateMenu: (Boolean) -> Unit,
    onSamplingChange: (Int) -> Unit,
    entryStyle: TextStyle? = null,
) {
    val colors = LocalHubColors.current
    val s = strings()
    Box {
        TextButton(onClick = { setRateMenu(true) }, modifier = Modifier.testTag("toolbar-sampling")) {
            // The label joins the localized prefix with the current rate, for example the prefix
            // followed by "50 Hz". A rate outside the menu's choices is still shown as is.
            Text(
                text = "${s.sampleRate} $samplingHz Hz",
                color = colors.text,
                style = entryStyle ?: LocalTextStyle.current,
            )
        }
        DropdownMenu(expanded = rateMenu, onDismissRequest = { setRateMenu(false) }) {
            // Only these three rates are offered, and the current one is not marked in the list.
            for (hz in listOf(20, 50, 100)) {
                // The menu closes before the callback runs, and the chosen value is passed through
                // without checks, even when it equals the current rate.
                DropdownMenuItem(
                    text = { Text("$hz Hz") },
                    onClick = {
                        setRateMenu(false)
                        onSamplingChange(hz)
                    },
                )
            }
        }
    }
}

@Composable
private fun RecordEntry(
    recording: Boolean,
    onToggleRecording: () -> Unit,
    entryStyle: TextStyle? = null,
) {
    val colors = LocalHubColors.current
    val s = strings()
    // The label text and color both switch on the recording flag: the success color while
    // recording, the normal text color otherwise.
    TextButton(onClick = onToggleRecording, modifier = Modifier.testTag("toolbar-record")) {
        Text(
            text = if (recording) s.chamberRecording else s.btnRecord,
            color = if (recording) colors.success else colors.text,
            style = entryStyle ?: LocalTextStyle.current,
        )
    }
}

/**
 * This entry uses a Box with combinedClickable rather than a TextButton, because it needs a
 * long-press action as well as a tap.
 */
@Composable
private fun TcpEntry(
    tcpEnabled: Boolean,
    onToggleTcp: () -> Unit,
    onLongPressTcp: () -> Unit,
    entryStyle: TextStyle? = null,
) {
    val colors = LocalHubColors.current
    val s = strings()
    // A single tap toggles TCP serving; a long-press hands off to [onLongPressTcp].
    Box(
        modifier = Modifier
            .testTag("toolbar-tcp")
            .combinedClickable(onLongClick = onLongPressTcp, onClick = onToggleTcp)
            .minimumInteractiveComponentSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label never changes; only its color shows the TCP state, accent when enabled and
        // secondary when off.
        Text(
            text = s.tcpService,
            color = if (tcpEnabled) colors.accent else colors.textSecondary,
            style = entryStyle ?: LocalTextStyle.current,
        )
    }
}

@Composable
private fun LanguageEntry(
    language: AppLanguage,
    onToggleLanguage: () -> Unit,
    entryStyle: TextStyle? = null,
) {
    val colors = LocalHubColors.current
    val s = strings()
    TextButton(onClick = onToggleLanguage, modifier = Modifier.testTag("toolbar-language")) {
        Text(
            text = if (language == AppLanguage.ZH) s.langToggleMark else s.langToggle,
            color = colors.text,
            style = entryStyle ?: LocalTextStyle.current,
        )
    }
}

/**
 * The live device pill: a status dot (success online / error offline / disabled
 * unknown), the board name and a ▾ caret; tapping it opens the device picker.
 *
 * [ellipsize] lets a long board name truncate inside its (weighted) slot — the
 * Compact header hands the pill only the width that is left after the title.
 */
@Composable
private fun DevicePill(
    activeDeviceId: String,
    activeDeviceName: String?,
    activeDeviceOnline: Boolean?,
    devices: List<DevicePillItem>,
    onSelectDevice: (String) -> Unit,
    modifier: Modifier = Modifier,
    ellipsize: Boolean = false,
) {
    val colors = LocalHubColors.current
    val s = strings()
    // The device-menu flag is local to each pill instance and resets whenever the pill leaves
    // composition.
    var deviceMenu by remember { mutableStateOf(false) }
    // The caller's modifier, which carries the weight in the compact header, goes on this Box so
    // the Surface and the menu anchor share the same slot.
    Box(modifier = modifier.testTag("toolbar-device")) {
        // The pill uses buttonHeight, not the comfortable height of the toolbar rows, so it sits
        // vertically centered with space above and below.
        Surface(
            onClick = { deviceMenu = true },
            modifier = Modifier.height(HubTokens.Control.buttonHeight.dp),
            shape = RoundedCornerShape(HubTokens.Radius.pill.dp),
            color = colors.surfaceSunken,
            border = BorderStroke(1.dp, colors.border),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The three-state online flag maps one to one onto a dot color, and null, meaning
                // unknown, gets the disabled color.
                val dot = when (activeDeviceOnline) {
                    true -> colors.success
                    false -> colors.error
                    null -> colors.textDisabled
                }
                Box(Modifier.size(8.dp).background(dot, CircleShape))
                // A null name falls back to the no-device title. The weight is applied only with
                // ellipsize, so only then is the name bounded and able to show an ellipsis.
                Text(
                    text = activeDeviceName ?: s.noDeviceTitle,
                    modifier = if (ellipsize) Modifier.weight(1f, fill = false) else Modifier,
                    color = colors.text,
                    fontSize = HubTokens.Font.sizeScale[1].sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text("▾", color = colors.textSecondary, fontSize = HubTokens.Font.sizeScale[1].sp)
            }
        }
        DropdownMenu(expanded = deviceMenu, onDismissRequest = { deviceMenu = false }) {
            // An empty list still opens a menu, with a single no-device item that only closes it.
            if (devices.isEmpty()) {
                DropdownMenuItem(
                    text = { Text(s.noDeviceTitle) },
                    onClick = { deviceMenu = false },
                )
            } else {
                // The active entry is picked out by matching its id, so if no id matches, nothing
                // is highlighted, and duplicate ids are all highlighted. Picking the active device
                // still calls onSelectDevice.
                for (d in devices) {
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = d.name,
                                color = if (d.id == activeDeviceId) colors.accent else colors.text,
                            )
                        },
                        onClick = {
                            deviceMenu = false
                            onSelectDevice(d.id)
                        },
                    )
                }
            }
        }
    }
}
