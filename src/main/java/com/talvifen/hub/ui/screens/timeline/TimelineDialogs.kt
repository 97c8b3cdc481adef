/*
 * Compose modal dialogs for the timeline screen: one inserts a segment, one checks and sets up a
 * run, one saves a plan and one confirms a removal. Each dialog keeps its form values in
 * remembered local state. The caller sees those values only when a footer button passes them to a
 * callback, and text fields are parsed at that moment, with fallbacks for bad input. All four
 * dialogs use a shared card that lays out a title, a scrolling body and a fixed footer. The card
 * hands body and footer the same focus handle, which each footer gives to its first button (the
 * one that calls onDismiss) as the initial focus target.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.talvifen.hub.core.timeline.CheckResult
import com.talvifen.hub.core.timeline.Plan
import com.talvifen.hub.core.timeline.Segment
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.hubFocusRing
import com.talvifen.hub.ui.components.hubInitialFocus
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Modal card with a title, a scrollable body and an optional footer; body and footer
 * share one focus handle so a footer button can take the initial focus.
 */
@Composable
private fun OverlayCard(
    title: String,
    onDismiss: () -> Unit,
    tag: String,
    minWidth: Dp = TimelineLayout.dialogMinWidth,
    contentMaxWidth: Dp? = null,
    footer: (@Composable (DialogFocus) -> Unit)? = null,
    content: @Composable ColumnScope.(DialogFocus) -> Unit,
) {
    val colors = LocalHubColors.current
    // Remembered so the same focus handle lasts across recompositions; body and footer both get
    // this one instance.
    val focus = remember { DialogFocus() }
    val scrollState = rememberScrollState()

    // Turning off the platform default width lets the dialog window fill the screen, so
    // BoxWithConstraints below measures the whole window rather than a platform-sized box.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The width is bounded by minWidth and by contentMaxWidth, falling back to the window
            // width when contentMaxWidth is null. The height is capped at the window height, so a
            // tall form scrolls instead of overflowing.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(min = minWidth, max = contentMaxWidth ?: maxWidth)
                    .heightIn(max = maxHeight)
                    .background(colors.surface, RoundedCornerShape(HubTokens.Radius.control.dp))
                    .border(1.dp, colors.border, RoundedCornerShape(HubTokens.Radius.control.dp))
                    .padding(HubTokens.SpaceSemantic.betweenSameGroup.dp)
                    .testTag(tag),
                verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            ) {
                Text(title, color = colors.text, fontSize = HubTokens.Font.bodySize.sp)
                // weight(1f, fill = false) lets the body shrink to leave room for the title and
                // footer inside the height cap, but a short body is not stretched. verticalScroll
                // then scrolls whatever does not fit.
                Column(
                    modifier = Modifier.weight(1f, fill = false).verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
                ) {
                    content(focus)
                }
                // The footer sits outside the scrolling column, so its buttons stay visible
                // however long the body grows.
                footer?.invoke(focus)
            }
        }
    }
}

/**
 * A row of fixed height whose label has a fixed width, so values line up across rows of one
 * dialog. Content runs in RowScope so callers can give the value weight(1f) to fill the rest of
 * the row.
 */
@Composable
private fun DialogFormRow(
    label: String,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(HubTokens.Control.buttonHeight.dp),
        horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.width(TimelineLayout.dialogFormLabelWidth),
            color = LocalHubColors.current.textSecondary, fontSize = HubTokens.Font.captionSize.sp)
        content()
    }
}

@Composable
internal fun InsertSegmentDialog(
    channelId: String,
    startTime: Double,
    onDismiss: () -> Unit,
    onInsert: (Segment.State, Double) -> Unit,
) {
    val colors = LocalHubColors.current
    // The new segment starts in the on state with a duration text of "1.0", which is also the
    // fallback used when the field cannot be parsed.
    var on by remember { mutableStateOf(true) }
    var durationText by remember { mutableStateOf("1.0") }

    OverlayCard(
        "SegmentPopover.ka0ba075d".timelineText(), onDismiss, "insert-popover",
        minWidth = 280.dp,
        contentMaxWidth = TimelineLayout.dialogFormWidth,
        footer = { focus ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                HubButton("SegmentPopover.k4d0b4688".timelineText(), onDismiss,
                    modifier = Modifier.hubInitialFocus(focus.requester, focus.requested).hubFocusRing().testTag("insert-cancel"),
                    variant = HubButtonVariant.Secondary)
                HubButton("SegmentPopover.k022bf328".timelineText(), {
                    // The duration text is parsed only on confirm: "2.5" gives 2.5 and "abc" or ""
                    // gives 1.0. Values that parse, such as "0" or "-2", are passed through
                    // without clamping. The toggle state maps to Segment.State.On or
                    // Segment.State.Off.
                    onInsert(if (on) Segment.State.On else Segment.State.Off, durationText.toDoubleOrNull() ?: 1.0)
                }, modifier = Modifier.testTag("insert-confirm"), variant = HubButtonVariant.Primary)
            }
        },
    ) { _ ->
        DialogFormRow("SegmentPopover.kf3c5b9d1".timelineText()) {
            // The channel and start time come from the caller and are shown read-only; the user
            // can edit only the state and the duration.
            Text(channelId, color = colors.text, fontSize = HubTokens.Font.bodySize.sp)
        }
        DialogFormRow("SegmentPopover.kd9d98278".timelineText()) {
            CompactToggle(on, true, { on = it }, Modifier.testTag("insert-state"))
        }
        DialogFormRow("SegmentPopover.ke188ebca".timelineText()) {
            Text(fmtSeconds2(startTime), color = colors.text, fontSize = HubTokens.Font.bodySize.sp)
        }
        DialogFormRow("SegmentPopover.k29d0552d".timelineText()) {
            // weight(1f) lets the number field take the row width left after the fixed label.
            TimelineNumberField(durationText, true, "insert-duration", "s", { durationText = it },
                modifier = Modifier.weight(1f))
        }
    }
}

@Composable
internal fun RunPrecheckDialog(
    result: CheckResult,
    defaultDuration: Double,
    onDismiss: () -> Unit,
    onStart: (PrecheckOptions) -> Unit,
) {
    val colors = LocalHubColors.current
    // The run options start as a single pass that keeps the last state on completion, powers off
    // safely on failure and follows hardware. The caller gets them only when Start is pressed.
    var selectedStrategy by remember { mutableStateOf(LoopStrategy.Single) }
    var loopCountText by remember { mutableStateOf("1") }
    // The text is seeded once from defaultDuration. Because remember has no key, a later change to
    // defaultDuration while the dialog is open does not reset what is shown.
    var durationText by remember { mutableStateOf(fmtSeconds2(defaultDuration)) }
    var completionPolicy by remember { mutableStateOf(Plan.CompletionPolicy.KeepLastState) }
    var failurePolicy by remember { mutableStateOf(Plan.FailurePolicy.SafePowerOff) }
    var followHardware by remember { mutableStateOf(true) }

    OverlayCard(
        "TimelinePage.kb5cf92f8".timelineText(), onDismiss, tag = "precheck",
        footer = { focus ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                HubButton("TimelinePage.k4d0b4688".timelineText(), onDismiss,
                    modifier = Modifier.hubInitialFocus(focus.requester, focus.requested).hubFocusRing().testTag("precheck-cancel"),
                    variant = HubButtonVariant.Secondary)
                // The Start button is enabled only when the check result is valid, so onStart
                // cannot fire for a plan that failed the check.
                HubButton("TimelinePage.k79cc871c".timelineText(), {
                    // Both numbers are computed whatever strategy is chosen. The loop count is
                    // parsed and then clamped to 1..9999, so "0" gives 1, "20000" gives 9999 and
                    // "x" gives 1. The duration is kept at least 0.01, so "0" gives 0.01, and text
                    // that does not parse falls back to defaultDuration.
                    onStart(PrecheckOptions(
                        selectedStrategy,
                        loopCountText.toIntOrNull()?.coerceIn(1, 9999) ?: 1,
                        durationText.toDoubleOrNull()?.coerceAtLeast(0.01) ?: defaultDuration,
                        completionPolicy,
                        failurePolicy,
                        followHardware,
                    ))
                }, enabled = result.valid, modifier = Modifier.testTag("precheck-start"), variant = HubButtonVariant.Primary)
            }
        },
    ) { _ ->
        if (result.valid) {
            // On success only the segment count is formatted into the message.
            Text(formatTimeline("TimelinePage.kf690aea7", result.segmentCount.toString()),
                color = colors.successText, fontSize = HubTokens.Font.bodySize.sp)
        } else {
            // On failure the message gets the error count and the first error. orEmpty() supplies
            // an empty string if the error list is empty, so the format call always receives two
            // arguments.
            Text(formatTimeline("TimelinePage.k36886f3c",
                result.errors.size.toString(), result.errors.firstOrNull().orEmpty()),
                color = colors.errorText, fontSize = HubTokens.Font.bodySize.sp)
            // An extra text-style button in the failing case, which closes the dialog through the
            // same onDismiss as Cancel.
            HubButton("TimelinePage.kf276890a".timelineText(), onDismiss,
                variant = HubButtonVariant.Text)
        }
        Text("TimelinePage.k265263a3".timelineText(), color = colors.textSecondary,
            fontSize = HubTokens.Font.captionSize.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip is drawn per LoopStrategy entry, in declaration order, and the chips share
            // the row equally through weight(1f). The when has no else branch, so a new entry will
            // not compile without a label. Each tag comes from the lowercased name, for example
            // Count gives "loop-count".
            LoopStrategy.entries.forEach { strategy ->
                val label = when (strategy) {
                    LoopStrategy.Single -> "TimelinePage.k6fe4ab99".timelineText()
                    LoopStrategy.Count -> "TimelinePage.kd4a97e75".timelineText()
                    LoopStrategy.Duration -> "TimelinePage.kf4893f31".timelineText()
                    LoopStrategy.Infinite -> "TimelinePage.k95739d7b".timelineText()
                }
                OptionChip(label, selectedStrategy == strategy, tag = "loop-${strategy.name.lowercase()}",
                    modifier = Modifier.weight(1f)) { selectedStrategy = strategy }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(HubTokens.Control.buttonHeight.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("TimelinePage.k5a8aba7e".timelineText(), color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp, modifier = Modifier.weight(1f))
            // The field's second argument is true only while the Count strategy is chosen. The
            // text itself is kept when the strategy changes, so switching away and back does not
            // lose it.
            TimelineNumberField(
                loopCountText, selectedStrategy == LoopStrategy.Count, "precheck-loop-count", "",
                { loopCountText = it },
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(HubTokens.Control.buttonHeight.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This label uses the same text key as the Duration strategy chip.
            Text("TimelinePage.kf4893f31".timelineText(), color = colors.textSecondary,
                fontSize = HubTokens.Font.captionSize.sp, modifier = Modifier.weight(1f))
            TimelineNumberField(
                durationText, selectedStrategy == LoopStrategy.Duration, "precheck-duration", "s",
                { durationText = it },
                modifier = Modifier.weight(1f),
            )
        }
        Text("TimelinePage.k9e3eff74".timelineText(),
            color = colors.textSecondary, fontSize = HubTokens.Font.captionSize.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These two chips act as a single choice: each click sets completionPolicy, and a chip
            // shows as selected only when the stored policy equals its own value.
            OptionChip("TimelinePage.k0b42106b".timelineText(),
                completionPolicy == Plan.CompletionPolicy.KeepLastState,
                tag = "completion-keep", modifier = Modifier.weight(1f)) {
                completionPolicy = Plan.CompletionPolicy.KeepLastState
            }
            OptionChip("TimelinePage.kf4592643".timelineText(),
                completionPolicy == Plan.CompletionPolicy.PowerOffAll,
                tag = "completion-off", modifier = Modifier.weight(1f)) {
                completionPolicy = Plan.CompletionPolicy.PowerOffAll
            }
        }
        Text("TimelinePage.k132c7bc5".timelineText(),
            color = colors.textSecondary, fontSize = HubTokens.Font.captionSize.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The failure-policy chips follow the same single-choice pattern, writing to
            // failurePolicy.
            OptionChip("TimelinePage.k033a05c9".timelineText(),
                failurePolicy == Plan.FailurePolicy.SafePowerOff,
                tag = "failure-safe", modifier = Modifier.weight(1f)) {
                failurePolicy = Plan.FailurePolicy.SafePowerOff
            }
            OptionChip("TimelinePage.k353a0deb".timelineText(),
                failurePolicy == Plan.FailurePolicy.KeepState,
                tag = "failure-keep", modifier = Modifier.weight(1f)) {
                failurePolicy = Plan.FailurePolicy.KeepState
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(HubTokens.Control.buttonHeight.dp),
            horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("TimelinePage.k0c2eeea4".timelineText(), color = colors.text,
                fontSize = HubTokens.Font.bodySize.sp, modifier = Modifier.weight(1f))
            // The toggle writes followHardware straight back, and its value goes into
            // PrecheckOptions as the last field.
            CompactToggle(followHardware, true, { followHardware = it },
                Modifier.testTag("precheck-follow"))
        }
        // A warning-coloured caption closes the form and stays visible whatever the check result.
        Text("TimelinePage.k46c029ac".timelineText(),
            color = colors.warningText, fontSize = HubTokens.Font.captionSize.sp)
    }
}

@Composable
internal fun SavePlanDialog(
    channelIds: List<String>,
    errorText: String?,
    overwriteEnabled: Boolean,
    onDismiss: () -> Unit,
    onSave: (String, Int) -> Unit,
    onOverwrite: (String, Int) -> Unit,
) {
    val colors = LocalHubColors.current
    // The name starts empty and the first channel is preselected. The dialog does not validate
    // either value: it passes them as they stand to onSave or onOverwrite and shows any errorText
    // the caller sends back.
    var name by remember { mutableStateOf("") }
    var channelIndex by remember { mutableStateOf(0) }

    OverlayCard("TimelinePage.k17734730".timelineText(), onDismiss, "save-plan",
        minWidth = 400.dp,
        contentMaxWidth = TimelineLayout.dialogFormWidth,
        footer = { focus ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                HubButton("TimelinePage.k4d0b4688".timelineText(), onDismiss,
                    modifier = Modifier.hubInitialFocus(focus.requester, focus.requested).hubFocusRing().testTag("save-cancel"),
                    variant = HubButtonVariant.Secondary)
                // The overwrite button is composed only when the caller enables it. It passes the
                // same name and index as Save but goes to a separate callback.
                if (overwriteEnabled) {
                    HubButton("TimelinePage.ka2605629".timelineText(), {
                        onOverwrite(name, channelIndex)
                    }, modifier = Modifier.testTag("save-overwrite"), variant = HubButtonVariant.DangerOutline)
                }
                HubButton("TimelinePage.kfadf24db".timelineText(), {
                    onSave(name, channelIndex)
                }, modifier = Modifier.testTag("save-confirm"), variant = HubButtonVariant.Primary)
            }
        },
    ) { _ ->
        DialogFormRow("TimelinePage.k5fd61b9a".timelineText()) {
            // A single-line text field with no length limit or trimming; trimming, if any, is up
            // to the caller.
            BasicTextField(name, { name = it }, Modifier.weight(1f).testTag("save-name"), singleLine = true)
        }
        DialogFormRow("TimelinePage.k7862c45b".timelineText()) {
            // One chip per channel, identified by list position. Selecting a chip stores its
            // index, not its id. If channelIds is empty, no chip appears and index 0 is still what
            // gets passed on save.
            channelIds.forEachIndexed { index, channelId ->
                OptionChip(channelId, channelIndex == index, tag = "save-channel-$index",
                    modifier = Modifier.weight(1f)) { channelIndex = index }
            }
        }
        // The error line appears only while the caller supplies a non-null errorText. It is not
        // cleared on edit, because it comes from a parameter.
        if (errorText != null) {
            Text(errorText, modifier = Modifier.testTag("save-error"),
                color = colors.errorText, fontSize = HubTokens.Font.captionSize.sp)
        }
    }
}

@Composable
internal fun RemoveConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = LocalHubColors.current
    // Only the danger-outline button calls onConfirm; dismissing the dialog or pressing the
    // secondary button calls onDismiss.
    OverlayCard("TimelinePage.k83439c65".timelineText(), onDismiss, "remove-confirm",
        minWidth = 400.dp,
        footer = { focus ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HubTokens.SpaceSemantic.betweenSameGroup.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                HubButton("TimelinePage.k4d0b4688".timelineText(), onDismiss,
                    modifier = Modifier.hubInitialFocus(focus.requester, focus.requested).hubFocusRing().testTag("remove-cancel"),
                    variant = HubButtonVariant.Secondary)
                HubButton("TimelinePage.k2f752c00".timelineText(), onConfirm,
                    modifier = Modifier.testTag("remove-confirm-button"), variant = HubButtonVariant.DangerOutline)
            }
        },
    ) { _ ->
        Text("TimelinePage.k9a4900a4".timelineText(), color = colors.textSecondary,
            fontSize = HubTokens.Font.bodySize.sp)
    }
}

/**
 * A bordered choice tile. When selected it gets the soft accent fill and accent border and text;
 * otherwise it has a transparent fill with the normal border and text colour. The caller's
 * modifier is applied first, so a weight passed in from a Row takes effect. The tile has no
 * selection state of its own and only reports clicks through onClick.
 */
@Composable
private fun OptionChip(
    text: String,
    selected: Boolean,
    tag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalHubColors.current
    Box(
        modifier = modifier
            .height(HubTokens.Control.buttonHeight.dp)
            .background(if (selected) colors.accentSoft else Color.Transparent, RoundedCornerShape(HubTokens.Radius.control.dp))
            .border(1.dp, if (selected) colors.accent else colors.border, RoundedCornerShape(HubTokens.Radius.control.dp))
            .hubFocusRing()
            .clickable(onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) colors.accent else colors.text,
            fontSize = HubTokens.Font.captionSize.sp)
    }
}
