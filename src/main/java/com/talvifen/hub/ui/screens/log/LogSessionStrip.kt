/*
 * Draws a bordered strip that summarises a log session: a status dot and label, the interval
 * count, the target directory, the written count and two action buttons, with an optional feedback
 * bar below. LogSessionStrip picks one of three layouts: a stacked column when `stacked` is true;
 * otherwise, when the font scale exceeds 1.2, a fixed-height row of facts and buttons with the
 * directory on its own line; otherwise a single fixed-height row. Private helpers draw each piece
 * and read colours from LocalHubColors. In every layout, long-pressing the directory copies the
 * raw targetDir, not the shortened or placeholder text shown on screen.
 */
package com.talvifen.hub.ui.screens.log

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Reads only its parameters and composition locals, so every change to recording state, counts,
 * directory or feedback must come from the caller as new arguments. The same test tags
 * ("log-session-main", "log-target-dir") appear in each layout, so tests can find them whichever
 * branch is taken.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun LogSessionStrip(
    recording: Boolean,
    intervalCount: Int,
    targetDir: String,
    writtenCount: Int,
    feedback: LogFeedback?,
    stacked: Boolean,
    compact: Boolean,
    onToggle: () -> Unit,
    onOpenFolder: () -> Unit,
) {
    val colors = LocalHubColors.current
    // Captured once here so the long-press lambdas in all three layouts share the same clipboard.
    val clipboard = LocalClipboardManager.current
    // Large system font scales switch to caption-sized facts.
    val largeFont = LocalDensity.current.fontScale > 1.2f
    // The same text is also the dot's content description, so the status is spoken even though the
    // dot has no text of its own.
    val statusText = if (recording) logText("LogPage.kafefab63") else logText(LogKeys.idle)
    val intervalText = logFormat(logText("LogPage.k3120af91"), logCount(intervalCount))
    // ifBlank also treats whitespace-only paths as missing and shows fallback text instead.
    val shownDir = targetDir.ifBlank { logText("LogPage.kdc0a5772") }
    // Only the stacked, non-compact layout shortens the path, e.g. "/a/b/c/d" shows as "…/c/d".
    // Compact stacked and both row layouts show the full path and rely on ellipsis.
    val dirText = logFormat(logText("LogPage.k53404b30"), if (stacked && !compact) logDirTail(shownDir) else shownDir)
    val writtenText = logFormat(logText("LogPage.k549304d6"), logCount(writtenCount))

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("log-session-strip"),
        shape = RoundedCornerShape(HubTokens.Radius.control.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, colors.border),
    ) {
        // Compact mode halves the vertical padding from 8dp to 4dp; horizontal padding stays at
        // 16dp.
        Column(Modifier.padding(horizontal = 16.dp, vertical = if (compact) 4.dp else 8.dp)) {
            if (stacked) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = (HubTokens.Log.sessionStripHeight + HubTokens.SpaceSemantic.betweenSections + HubTokens.SpaceSemantic.betweenSameGroup).dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // With a large font, FlowRow lets the caption-sized facts wrap onto further
                    // lines instead of being cut off; separators are left out in this branch.
                    if (largeFont) {
                        FlowRow(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("log-session-main"),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            StatusDot(recording, statusText)
                            FactText(statusText, isStatus = true, isSuccess = recording, isCaption = true)
                            FactText(intervalText, isCaption = true)
                            FactText(writtenText, isCaption = true)
                        }
                    } else {
                        // The directory is not in this row because the stacked layout gives it its
                        // own line below, with up to two lines before ellipsis.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("log-session-main"),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            StatusDot(recording, statusText)
                            FactText(statusText, isStatus = true, isSuccess = recording)
                            Separator()
                            FactText(intervalText)
                            Separator()
                            FactText(writtenText)
                        }
                    }
                    // Long-press copies the full target directory.
                    Text(
                        dirText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = {},
                                onLongClick = {
                                    clipboard.setText(AnnotatedString(targetDir))
                                },
                            )
                            .testTag("log-target-dir"),
                        color = colors.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                        lineHeight = HubTokens.Font.captionSize.sp * HubTokens.Font.lineHeightRatio,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // CenterEnd pushes the buttons to the right edge, and wrap = true lets the
                    // second button drop to a new line when the width is too small for both.
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        Actions(recording, onToggle, onOpenFolder, wrap = true)
                    }
                }
            } else if (largeFont) {
                // Large-font row layout: facts and buttons share a fixed-height first row, and the
                // directory moves to a single-line caption beneath them.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("log-session-main"),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(HubTokens.Log.sessionStripHeight.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // weight(1f) gives the facts only the width left after Actions is
                        // measured, so on narrow screens the facts ellipsise and the buttons keep
                        // their size.
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            StatusDot(recording, statusText)
                            FactText(statusText, isStatus = true, isSuccess = recording, isCaption = true)
                            FactText(intervalText, isCaption = true)
                            FactText(writtenText, isCaption = true)
                        }
                        Actions(recording, onToggle, onOpenFolder)
                    }
                    Text(
                        dirText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = {},
                                onLongClick = {
                                    clipboard.setText(AnnotatedString(targetDir))
                                },
                            )
                            .testTag("log-target-dir"),
                        color = colors.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                        lineHeight = HubTokens.Font.captionSize.sp * HubTokens.Font.lineHeightRatio,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                // Default layout: every fact, including the directory, sits inline in one row of
                // fixed height next to the buttons.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(HubTokens.Log.sessionStripHeight.dp)
                        .testTag("log-session-main"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        StatusDot(recording, statusText)
                        FactText(statusText, isStatus = true, isSuccess = recording)
                        Separator()
                        FactText(intervalText)
                        Separator()
                        // weight(1f, fill = false) lets the directory shrink and ellipsise to
                        // leave room for the written count after it, but never stretches it wider
                        // than its own text.
                        Text(
                            dirText,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .combinedClickable(
                                    onClick = {},
                                    onLongClick = {
                                        clipboard.setText(AnnotatedString(targetDir))
                                    },
                                )
                                .testTag("log-target-dir"),
                            color = colors.textSecondary,
                            fontSize = HubTokens.Font.bodySize.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Separator()
                        FactText(writtenText)
                    }
                    // Unwrapped here, because the fixed row height leaves no room for a second
                    // line of buttons.
                    Actions(recording, onToggle, onOpenFolder)
                }
            }
            // The feedback bar sits under whichever layout was chosen; a null feedback removes it
            // and its 8dp spacer.
            if (feedback != null) {
                Spacer(Modifier.height(8.dp))
                FeedbackBar(feedback)
            }
        }
    }
}

/**
 * Emits the recording toggle button, whose label depends on `recording`, and the open-folder
 * button, wiring them to the caller's callbacks.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Actions(
    recording: Boolean,
    onToggle: () -> Unit,
    onOpenFolder: () -> Unit,
    wrap: Boolean = false,
) {
    // Holding the buttons in a composable lambda lets the same two buttons go into either a
    // FlowRow or a Row without repeating them.
    val controls = @Composable {
        HubButton(
            text = if (recording) logText("LogPage.kc3d71e56") else logText("LogPage.k9fa99005"),
            onClick = onToggle,
            modifier = Modifier
                .widthIn(min = HubTokens.Log.sessionStripHeight.dp * 2)
                .testTag("log-start-stop"),
            variant = HubButtonVariant.Primary,
            contentPadding = PaddingValues(horizontal = 8.dp),
        )
        HubButton(
            text = logText("LogPage.k031c1055"),
            onClick = onOpenFolder,
            modifier = Modifier.testTag("log-open-dir"),
            variant = HubButtonVariant.Secondary,
            contentPadding = PaddingValues(horizontal = 8.dp),
        )
    }
    // FlowRow adds 8dp vertical spacing for when the buttons wrap; Row centres them vertically in
    // a single line.
    if (wrap) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            controls()
        }
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            controls()
        }
    }
}

/**
 * Draws an 8dp circle in the success colour while recording and in the secondary text colour
 * otherwise. Because the dot carries no text, it exposes `description` to accessibility services
 * as its content description.
 */
@Composable
private fun StatusDot(recording: Boolean, description: String) {
    val colors = LocalHubColors.current
    Box(
        modifier = Modifier
            .size(8.dp)
            .background(if (recording) colors.success else colors.textSecondary, CircleShape)
            .semantics { contentDescription = description },
    )
}

/**
 * Draws a single-line, ellipsised fact. isStatus adds the "log-status" tag and semibold weight;
 * the success colour is used only when both isStatus and isSuccess are true. isCaption switches to
 * caption size with an explicit line height of size × lineHeightRatio; body size leaves the line
 * height unspecified.
 */
@Composable
private fun FactText(text: String, isStatus: Boolean = false, isSuccess: Boolean = false, isCaption: Boolean = false) {
    val colors = LocalHubColors.current
    Text(
        text = text,
        modifier = if (isStatus) Modifier.testTag("log-status") else Modifier,
        color = if (isStatus && isSuccess) colors.successText else colors.textSecondary,
        fontSize = if (isCaption) HubTokens.Font.captionSize.sp else HubTokens.Font.bodySize.sp,
        lineHeight = if (isCaption) HubTokens.Font.captionSize.sp * HubTokens.Font.lineHeightRatio else TextUnit.Unspecified,
        fontWeight = if (isStatus) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Draws a middle dot in the secondary colour between facts, at body size unless isCaption is set.
 */
@Composable
private fun Separator(isCaption: Boolean = false) {
    val colors = LocalHubColors.current
    Text(
        text = "·",
        color = colors.textSecondary,
        fontSize = if (isCaption) HubTokens.Font.captionSize.sp else HubTokens.Font.bodySize.sp,
        maxLines = 1,
    )
}

/**
 * Shortens a path to its last two non-blank segments. Example: "/storage/emulated/0/logs/" has its
 * trailing slash trimmed and splits into storage, emulated, 0 and logs, giving "…/0/logs".
 * "/data/logs" keeps only two segments after blanks are dropped, so it is returned unchanged.
 * Blank paths and paths without '/' are also returned as they are.
 */
fun logDirTail(path: String): String {
    if (path.isBlank() || '/' !in path) return path
    // Filtering blank segments stops a leading slash or doubled slashes from counting as segments.
    val segments = path.trimEnd(*charArrayOf('/')).split(*charArrayOf('/')).filter { it.isNotBlank() }
    // The original string is returned here, not a rebuilt one, so any trailing slash is kept for
    // short paths.
    if (segments.size <= 2) return path
    return "…/" + segments.takeLast(2).joinToString("/")
}

/**
 * Shows a tinted card with an icon, a headline and a detail line. Error tone uses the error
 * colours (10% fill, 55% border); any other tone uses the accent colours.
 */
@Composable
private fun FeedbackBar(feedback: LogFeedback) {
    val colors = LocalHubColors.current
    val error = feedback.tone == LogFeedbackTone.Error
    val accent = if (error) colors.errorText else colors.accent
    // The detail template is filled with extra and then label, in that order; a null value becomes
    // an empty string before formatting.
    val body = logFormat(logText(feedback.detailKey), feedback.extra.orEmpty(), feedback.label.orEmpty())
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("log-feedback"),
        shape = RoundedCornerShape(HubTokens.Radius.control.dp),
        color = if (error) colors.error.copy(alpha = 0.1f) else colors.accentSoft,
        border = BorderStroke(1.dp, if (error) colors.error.copy(alpha = 0.55f) else colors.accent),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon circle's diameter is half the comfortable button height, and it holds "!"
            // for errors and "i" for any other tone.
            Box(
                modifier = Modifier
                    .size((HubTokens.Control.buttonHeightComfortable / 2).dp)
                    .background(accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (error) "!" else "i",
                    color = colors.primaryText,
                    fontSize = HubTokens.Font.captionSize.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The headline from messageKey takes the tone's accent colour; the formatted detail
            // follows as a secondary caption 2dp below.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(logText(feedback.messageKey), color = accent, fontSize = HubTokens.Font.bodySize.sp, fontWeight = FontWeight.SemiBold)
                Text(body, color = colors.textSecondary, fontSize = HubTokens.Font.captionSize.sp)
            }
        }
    }
}
