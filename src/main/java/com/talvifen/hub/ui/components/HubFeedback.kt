/*
 * Provides shared feedback UI for the app: an empty-state block, a toast host, a confirm dialog,
 * an end-edge drawer and a bottom sheet. Each component reads its colors from LocalHubColors at
 * composition time, so they all follow the current theme. The drawer and the sheet compose nothing
 * while not visible. The dialog shows a dismiss button only when a label is given, and it can move
 * focus to that button once, after the button is first laid out.
 */
package com.talvifen.hub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Stacks the title, then the description, then the optional content in a full-width, start-aligned
 * column with 8dp gaps; when content is null, only the two texts appear.
 */
@Composable
fun HubEmptyState(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)? = null,
) {
    val colors = LocalHubColors.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = title, color = colors.text)
        Text(text = description, color = colors.textSecondary)
        content?.invoke()
    }
}

@Composable
fun HubToastHost(hostState: SnackbarHostState) {
    val colors = LocalHubColors.current
    // Swaps the theme colors, using text as the container and background as the content, so each
    // toast contrasts with the screen behind it.
    SnackbarHost(hostState = hostState) { data ->
        Snackbar(
            snackbarData = data,
            containerColor = colors.text,
            contentColor = colors.background,
        )
    }
}

@Composable
fun HubDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String? = null,
    focusDismissOnShow: Boolean = false,
    destructive: Boolean = false,
) {
    val colors: HubColors = LocalHubColors.current
    val dismissFocusRequester = remember { FocusRequester() }
    // Plain flag so the initial focus request happens only once, without triggering recomposition
    val dismissFocusRequested = remember { booleanArrayOf(false) }

    // Back presses and taps outside the dialog call the same onDismiss as the dismiss button, so
    // callers get one path for cancelling.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            HubButton(
                text = confirmText,
                onClick = onConfirm,
                variant = if (destructive) HubButtonVariant.Danger else HubButtonVariant.Primary,
            )
        },
        dismissButton =
            dismissLabel?.let {
                {
                    TextButton(
                        onClick = onDismiss,
                        modifier =
                            if (focusDismissOnShow) {
                                // The focusRequester comes before focusable so the requester
                                // attaches to this focus target. onGloballyPositioned runs only
                                // after layout, when the target exists, and it can run again on
                                // any later reposition, so the flag limits the request to the
                                // first pass. The test tag is set only in this branch.
                                Modifier
                                    .focusRequester(dismissFocusRequester)
                                    .focusable()
                                    .onGloballyPositioned {
                                        if (!dismissFocusRequested[0]) {
                                            dismissFocusRequested[0] = true
                                            dismissFocusRequester.requestFocus()
                                        }
                                    }.testTag("dialog-cancel")
                            } else {
                                // Without focusDismissOnShow the button keeps its default
                                // modifier, with no initial focus and no test tag.
                                Modifier
                            },
                    ) {
                        Text(text = it, color = colors.textSecondary)
                    }
                }
            },
        title = { Text(text = title, color = colors.text) },
        text = { Text(text = text, color = colors.textSecondary) },
    )
}

/** Side drawer at the end edge over the dim drawerShadow layer; a tap on that layer calls onDismiss. */
@Composable
fun HubDrawer(visible: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // An early return composes nothing while hidden, so neither the dim layer nor the panel
    // catches taps.
    if (!visible) return
    val colors = LocalHubColors.current
    Box(Modifier.fillMaxSize()) {
        // matchParentSize sizes the dim layer to the outer full-screen Box, and since it comes
        // first, the panel is drawn over it.
        Box(Modifier.matchParentSize().background(colors.drawerShadow).clickable(onClick = onDismiss))
        // Surface takes the taps on the panel, so they never reach the dim layer behind it.
        Surface(
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(HubTokens.Timeline.drawerWidth.dp),
            color = colors.surface,
        ) { Column { content() } }
    }
}

/** Bottom sheet shown while visible; swiping it down or tapping outside calls onDismiss. */
@Composable
fun HubBottomSheet(visible: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The sheet leaves composition when visible turns false, so the caller's onDismiss must clear
    // that flag for the sheet to close.
    if (visible) ModalBottomSheet(onDismissRequest = onDismiss, containerColor = LocalHubColors.current.surface) { content() }
}
