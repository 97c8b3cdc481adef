/*
 * Shows a modal license dialog with a title, scrollable selectable license text and a close
 * button, sized to fit inside the window. Closing goes through onClose from three routes: platform
 * dismissal, the close button, and an Escape key-down caught by isAboutLicenseEscape. A shared
 * FocusRequester moves focus to the close button. A coroutine requests it after two frames, and
 * the button's first layout callback requests it once more, guarded by a remembered one-element
 * flag. All visible strings are looked up by key through aboutText, or through aboutTextFor with
 * the current language.
 */
package com.talvifen.hub.ui.screens.about

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/**
 * Only the key-down of Escape matches, so the up event of the same press returns false and
 * triggers no second close; every other key also returns false and passes through.
 */
internal fun isAboutLicenseEscape(event: KeyEvent): Boolean =
    event.type == KeyEventType.KeyDown && event.key == Key.Escape

@Composable
internal fun AboutLicenseDialog(onClose: () -> Unit) {
    val hub = LocalHubColors.current
    val language = LocalAppLanguage.current
    // Looked up with the explicit current language and later given to the scroll area as its
    // accessibility description.
    val scrollableLicenseLabel = aboutTextFor("AboutPage.kc25e9dec", language)
    val closeFocusRequester = remember { FocusRequester() }
    // A remembered plain array rather than observable state, so setting the flag causes no
    // recomposition and survives recompositions, letting the layout callback request focus only on
    // its first run.
    val focusedInitialClose = remember { booleanArrayOf(false) }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Keyed on Unit, so it runs once while the dialog stays composed; runCatching absorbs the
        // failure requestFocus raises if the requester is still unattached.
        LaunchedEffect(Unit) {
            // Wait two frames so the close button is attached before taking focus.
            withFrameNanos {}
            withFrameNanos {}
            runCatching { closeFocusRequester.requestFocus() }
        }
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Subtracting 48 dp leaves 24 dp of margin per side; for example, an 800 dp wide
            // window gives 752 dp, and the card takes the smaller of that and AboutDialogMaxWidth.
            val availableWidth = maxWidth - 48.dp
            val availableHeight = maxHeight - 48.dp
            val width = minOf(AboutDialogMaxWidth, availableWidth)
            val height = minOf(AboutDialogMaxHeight, availableHeight)
            val closeDialogOnEscape = Modifier
                .width(width)
                .height(height)
                .onPreviewKeyEvent {
                    if (isAboutLicenseEscape(it)) {
                        onClose()
                        true
                    } else {
                        false
                    }
                }
                .testTag("about-license-dialog")
            Surface(
                modifier = closeDialogOnEscape,
                shape = RoundedCornerShape(HubTokens.Radius.card.dp),
                color = hub.surface,
                border = BorderStroke(1.dp, hub.border),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(HubDimens.betweenGroups),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = aboutText("AboutPage.k78776e4d"),
                        color = hub.text,
                        fontSize = HubTokens.Font.sectionTitleSize.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.testTag("about-license-title"),
                    )
                    Spacer(Modifier.height(HubDimens.betweenGroups))
                    // weight(1f) gives the license text whatever height remains after the title,
                    // the spacers and the button row, so the close button stays on screen and long
                    // text scrolls instead.
                    SelectionContainer(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // fillMaxSize plus verticalScroll makes the text fill the weighted area
                        // and scroll within it, while SelectionContainer still allows copying.
                        Text(
                            text = aboutText("AboutPage.k3fa7894c"),
                            color = hub.text,
                            fontSize = HubTokens.Font.captionSize.sp,
                            fontWeight = FontWeight.Normal,
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .semantics { contentDescription = scrollableLicenseLabel }
                                .testTag("about-license-text"),
                        )
                    }
                    Spacer(Modifier.height(HubDimens.betweenGroups))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(HubDimens.betweenSameGroup, Alignment.End),
                        verticalAlignment = Alignment.Top,
                    ) {
                        AboutSecondaryButton(
                            text = aboutText("AboutPage.k6c14bd7f"),
                            onClick = onClose,
                            modifier = Modifier
                                .onGloballyPositioned {
                                    // The flag is set before the request, so later layout passes
                                    // such as resizes don't pull focus back to the button after
                                    // the user has moved it.
                                    if (!focusedInitialClose[0]) {
                                        focusedInitialClose[0] = true
                                        runCatching { closeFocusRequester.requestFocus() }
                                    }
                                }.onPreviewKeyEvent {
                                if (isAboutLicenseEscape(it)) {
                                    onClose()
                                    true
                                } else {
                                    false
                                }
                            },
                            requester = closeFocusRequester,
                            testTag = "about-license-close",
                        )
                    }
                }
            }
        }
    }
}
