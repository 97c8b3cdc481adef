/*
 * Shows a full-window modal dialog for editing the log interval text and the save folder.
 * LogSettingsDialog holds the interval as one local string and passes it to
 * LogSettingsDialogContent, where LogIntervalField and IntervalPresets both write it back through
 * the same onIntervalChange lambda, so typing and tapping a preset edit the same value. The
 * keyboard Done action and the Save button both hand the raw, untrimmed text to onSave. This code
 * does not validate that text; it only displays whatever LogDialogError the caller passes back in.
 */
package com.talvifen.hub.ui.screens.log

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

@Composable
fun LogSettingsDialog(
    show: Boolean,
    recording: Boolean,
    intervalMs: Int,
    targetDir: String,
    error: LogDialogError?,
    onSelectFolder: () -> Unit,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning before remember drops the interval state while hidden, so each reopening starts
    // again from intervalMs rather than from earlier unsaved typing.
    if (!show) return

    val hub = LocalHubColors.current
    val clipboard = LocalClipboardManager.current
    // Past the early return show is always true, so only intervalMs changes this key: if the
    // caller moves intervalMs from 1000 to 2000 while the dialog is open, typed text such as "750"
    // is replaced by "2000".
    var intervalInput by remember(show, intervalMs) { mutableStateOf(intervalMs.toString()) }

    // Turning off the platform default width lets the content span the window; the card limits
    // itself with LogLayout margins and max width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            LogSettingsDialogContent(
                onDismiss = onDismiss,
                hub = hub,
                error = error,
                recording = recording,
                intervalInput = intervalInput,
                onIntervalChange = { intervalInput = it },
                onSave = onSave,
                targetDir = targetDir,
                onSelectFolder = onSelectFolder,
                clipboard = clipboard,
            )
        }
    }
}

/**
 * KeyboardType.Number only picks the soft keyboard, so onValueChange can still receive non-digit
 * text such as pasted input; the Done key calls onSave.
 */
@Composable
fun LogIntervalField(
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    onSave: () -> Unit,
) {
    val hub = LocalHubColors.current
    // The accessibility description is looked up through logText and applied with the semantics
    // modifier below.
    val contentDescription = logText("LogPage.k01f122f4")
    // Focus is tracked locally from onFocusChanged only to decide how the border in decorationBox
    // is drawn.
    var focused by remember { mutableStateOf(false) }
    val textColor = if (enabled) hub.text else hub.textDisabled
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(
            color = textColor,
            fontSize = HubTokens.Font.bodySize.sp,
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onSave() }),
        cursorBrush = SolidColor(hub.accent),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = HubTokens.Control.inputHeight.dp)
            .onFocusChanged { focused = it.isFocused }
            .testTag("log-interval-input")
            .semantics { this.contentDescription = contentDescription },
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        if (enabled) hub.surface else hub.surfaceSunken,
                        RoundedCornerShape(HubTokens.Radius.control.dp),
                    )
                    .border(
                        border = BorderStroke(
                            width = if (focused && enabled) {
                                // The thicker accent ring needs both focus and enabled, so a
                                // disabled field keeps the plain border even if it reports focus.
                                HubTokens.Control.focusRingWidth.dp
                            } else {
                                // 1dp is the resting border for the unfocused or disabled state.
                                1.dp
                            },
                            color = if (focused && enabled) hub.accent else hub.border,
                        ),
                        shape = RoundedCornerShape(HubTokens.Radius.control.dp),
                    )
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The inner text field must be placed inside the decoration, or neither the text
                // nor the cursor would be drawn.
                inner()
            }
        },
    )
}

/**
 * selected is the parsed interval text, and a chip highlights only when it equals that number
 * exactly: "0500" parses to 500 and highlights the 500 chip, while "1,000" parses to null and
 * highlights none.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun IntervalPresets(
    selected: Int?,
    enabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    val hub = LocalHubColors.current
    // The preset list is fixed, and the horizontal scroll lets the chips overflow narrow widths
    // instead of wrapping.
    val presets = listOf(100, 200, 500, 1000, 2000, 5000)
    val scroll = rememberScrollState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        presets.forEach { ms ->
            val isSelected = selected == ms
            // Tap and long-press both pick the preset, and while disabled neither does anything.
            Box(
                modifier = Modifier
                    .height(HubTokens.Control.buttonHeight.dp)
                    .clip(RoundedCornerShape(HubTokens.Radius.control.dp))
                    .background(if (isSelected) hub.accentSoft else hub.surface)
                    .border(
                        width = 1.dp,
                        color = if (isSelected) hub.accent else hub.border,
                        shape = RoundedCornerShape(HubTokens.Radius.control.dp),
                    )
                    .combinedClickable(
                        enabled = enabled,
                        onClick = { onSelect(ms) },
                        onLongClick = { onSelect(ms) },
                    )
                    .padding(horizontal = 12.dp)
                    .testTag("log-interval-preset-$ms"),
                contentAlignment = Alignment.Center,
            ) {
                // The disabled colour is checked before the selected one, so while recording a
                // selected chip is marked only by its background and border.
                val color = when {
                    !enabled -> hub.textDisabled
                    isSelected -> hub.accent
                    else -> hub.text
                }
                // The label is the logCount text for the value followed by a literal ms suffix.
                Text(
                    text = "${logCount(ms)} ms",
                    color = color,
                    fontSize = HubTokens.Font.captionSize.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * The dialog card: interval field and presets, range hint, save folder with its picker, the
 * validation error, then Cancel and Save. While recording the interval is read-only and the
 * hints say when changes apply.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LogSettingsDialogContent(
    onDismiss: () -> Unit,
    hub: HubColors,
    error: LogDialogError?,
    recording: Boolean,
    intervalInput: String,
    onIntervalChange: (String) -> Unit,
    onSave: (String) -> Unit,
    targetDir: String,
    onSelectFolder: () -> Unit,
    clipboard: ClipboardManager,
) {
    val shape = RoundedCornerShape(HubTokens.Radius.card.dp)
    // The outer padding keeps the card off the screen edges, and centering places the card in the
    // middle.
    Box(Modifier.fillMaxSize().padding(LogLayout.dialogScreenMargin), contentAlignment = Alignment.Center) {
        // Background and border come before verticalScroll so the card frame stays still while its
        // content scrolls; padding comes after it, so it scrolls with the content.
        Column(
            Modifier
                .widthIn(max = LogLayout.dialogMaxWidth)
                .fillMaxWidth()
                .background(hub.surface, shape)
                .border(1.dp, hub.border, shape)
                .verticalScroll(rememberScrollState())
                .padding(HubTokens.SpaceSemantic.betweenGroups.dp)
                .testTag("log-settings-dialog"),
            verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        ) {
            Text(logText(LogKeys.settings), color = hub.text, fontSize = HubTokens.Font.sectionTitleSize.sp, fontWeight = FontWeight.SemiBold)
            Text(logText(LogKeys.settingsIntro), color = hub.textSecondary, fontSize = HubTokens.Font.bodySize.sp)
            // The field is read-only while recording, so the Done key cannot save then, but the
            // Save button below stays active.
            LogIntervalField(intervalInput, !recording, onIntervalChange) { onSave(intervalInput) }
            // The preset parse trims, so " 200 " still highlights 200; picking a chip writes its
            // decimal string, such as "2000", which parses back to the same chip.
            IntervalPresets(intervalInput.trim().toIntOrNull(), !recording) { onIntervalChange(it.toString()) }
            // One caption either gives the allowed range or, while recording, says when a new
            // interval takes effect.
            Text(
                logText(if (recording) LogKeys.recordingIntervalHint else LogKeys.intervalRangeHint),
                color = hub.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
            )
            // The folder label, current path and picker button stay usable while recording; only a
            // hint is added.
            Text(logText(LogKeys.saveFolderLabel), color = hub.text, fontSize = HubTokens.Font.bodySize.sp, fontWeight = FontWeight.Medium)
            // Long-press copies the folder itself, which may be blank.
            Text(
                targetDir.ifBlank { logText(LogKeys.noFolderPlaceholder) },
                modifier = Modifier
                    .combinedClickable(onClick = {}, onLongClick = { clipboard.setText(AnnotatedString(targetDir)) })
                    .testTag("log-settings-folder"),
                color = hub.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp,
            )
            // The folder picker is only requested through onSelectFolder; the chosen path returns
            // as a new targetDir.
            HubButton(logText(LogKeys.selectFolder), onSelectFolder, Modifier.testTag("log-select-folder"), HubButtonVariant.Secondary)
            if (recording) Text(logText(LogKeys.recordingFolderHint), color = hub.textSecondary, fontSize = HubTokens.Font.captionSize.sp)
            // The error text comes from the error's messageKey, so the caller decides both whether
            // it shows and what it says.
            if (error != null) {
                Text(logText(error.messageKey), Modifier.testTag("log-settings-error"), color = hub.errorText, fontSize = HubTokens.Font.captionSize.sp)
            }
            // spacedBy with End packs Cancel and Save against the right edge with 8dp between
            // them.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                HubButton(logText(LogKeys.cancel), onDismiss, Modifier.testTag("log-settings-cancel"), HubButtonVariant.Secondary)
                // Save passes intervalInput exactly as typed, surrounding spaces included, unlike
                // the trimmed parse used for the presets.
                HubButton(logText(LogKeys.saveSettings), { onSave(intervalInput) }, Modifier.testTag("log-settings-save"))
            }
        }
    }
}
