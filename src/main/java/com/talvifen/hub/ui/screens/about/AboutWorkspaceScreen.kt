/*
 * Builds a scrollable About page in Compose with a header, two resource tiles that open web links,
 * and a version panel that offers update checks and a license dialog. The main screen picks one of
 * three bodies from the window envelope and shape. Expanded windows use a row whose support column
 * scales with width. Wide, short windows use a row with a fixed support column. Everything else
 * stacks vertically. All bodies share the same update state from `AboutState`, the last failed
 * link, and one focus requester. Closing the license dialog sets a flag that an effect uses two
 * frames later to move focus back to the license entry.
 */
package com.talvifen.hub.ui.screens.about

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.design.HubDimens
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.shell.LocalWindowEnvelope
import com.talvifen.hub.ui.shell.WindowEnvelope
import com.talvifen.hub.ui.shell.isWideShort

/**
 * Convenience entry point that passes a lambda calling `defaultOnline` with the current context,
 * and leaves the interval and dialog defaults unchanged.
 */
@Composable
fun AboutWorkspaceScreen() {
    val context = LocalContext.current
    AboutWorkspaceScreen(isOnline = { defaultOnline(context) })
}

/**
 * `checkIntervalMillis` is forwarded to `AboutState` as `checkDelayMs`.
 * `initialLicenseDialogVisible` only seeds the dialog state on first composition, so later changes
 * to it are ignored.
 */
@Composable
fun AboutWorkspaceScreen(
    isOnline: () -> Boolean,
    checkIntervalMillis: Long = 900L,
    initialLicenseDialogVisible: Boolean = false
) {
    // `AboutState` is remembered without `isOnline` as a key, so it reads the lambda through this
    // updated state and always calls the latest caller-supplied check instead of the one captured
    // when it was created.
    val currentIsOnline by rememberUpdatedState(isOnline)
    val colors = LocalHubColors.current
    val envelope = LocalWindowEnvelope.current
    val isExpanded = envelope == WindowEnvelope.EXPANDED
    val scope = rememberCoroutineScope()
    // A new `AboutState` is created only when the coroutine scope or the interval changes. A new
    // `isOnline` lambda alone does not recreate it.
    val state = remember(scope, checkIntervalMillis) {
        AboutState(scope, isOnline = { currentIsOnline() }, checkDelayMs = checkIntervalMillis)
    }
    // Recomposes the page each time the state's update flow emits, and the value is handed
    // unchanged to whichever body is shown.
    val update by state.update.collectAsState()
    var licenseDialogVisible by remember { mutableStateOf(initialLicenseDialogVisible) }
    // Only `closeLicense` sets this flag, so focus is restored after a dismissal but not on first
    // composition.
    var restoreLicenseFocus by remember { mutableStateOf(false) }
    // Null means no error. Otherwise it holds the last URL that failed to open, and the next
    // successful open clears it.
    var linkError by remember { mutableStateOf<String?>(null) }
    val uriHandler = LocalUriHandler.current
    val licenseFocusRequester = remember { FocusRequester() }
    // Every exception thrown by `openUri` is caught here, so a missing handler shows as an inline
    // message rather than crashing the page.
    val openUrl = { url: String ->
        try {
            uriHandler.openUri(url)
            linkError = null
        } catch (_: Exception) {
            // Keep the failed URL so the page can show it.
            linkError = url
        }
    }
    val openLicense = { licenseDialogVisible = true }
    val closeLicense = {
        licenseDialogVisible = false
        restoreLicenseFocus = true
    }
    // Restarts whenever visibility changes. It returns early while the dialog is showing, and when
    // no restore is pending, such as the first run with the dialog hidden. The flag is cleared
    // before suspending, so one dismissal leads to at most one focus request.
    LaunchedEffect(licenseDialogVisible) {
        if (licenseDialogVisible || !restoreLicenseFocus) return@LaunchedEffect
        restoreLicenseFocus = false
        // Wait two frames before returning focus to the license entry after the
        // dialog closes; a failed focus request is ignored.
        withFrameNanos { }
        withFrameNanos { }
        // Skips the request if the dialog is visible again by the time the frames have passed.
        if (!licenseDialogVisible) {
            runCatching { licenseFocusRequester.requestFocus() }
        }
    }
    // Enabled only while the dialog is shown, so Back closes it and triggers the focus restore.
    // Otherwise Back passes to the next handler.
    BackHandler(enabled = licenseDialogVisible) { closeLicense() }

    BoxWithConstraints(
        Modifier.fillMaxSize().background(colors.background)
    ) {
        // Measured dp values are passed as plain floats. Expanded windows never count as
        // wide-short, so the `when` below never has to choose between two true branches.
        val isWideShort = !isExpanded && isWideShort(maxWidth.value, maxHeight.value)
        // Wide-short windows take tighter margins from the spacing token scale to save vertical
        // room. Other windows use the standard content margin on all sides.
        val pageMargin = if (isWideShort) {
            Dp(HubTokens.space[2].toFloat())
        } else {
            HubDimens.windowContentMargin
        }
        val topPadding = if (isWideShort) Dp(HubTokens.space[1].toFloat()) else HubDimens.windowContentMargin
        // The whole page scrolls vertically when its content is taller than the window.
        val pageScroll = rememberScrollState()
        // Padding sits before `verticalScroll`, so the margins stay outside the scrolling area
        // instead of scrolling away with the content.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = pageMargin, vertical = topPadding)
                .verticalScroll(pageScroll)
                .testTag("about-page"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AboutHeader(wide = isWideShort)
            Spacer(
                Modifier.height(
                    if (isWideShort) {
                        HubDimens.betweenSameGroup
                    } else {
                        HubDimens.betweenSections
                    }
                )
            )

            // `compactResources` is true only for the `COMPACT` envelope. Other non-expanded,
            // non-wide-short windows still place the tiles in a row above the version panel.
            when {
                // Expanded windows place resources and the version panel side by side.
                isExpanded -> ExpandedBody(
                    update = update,
                    linkError = linkError,
                    openUrl = openUrl,
                    checkUpdates = state::checkUpdates,
                    openLicense = openLicense,
                    licenseFocusRequester = licenseFocusRequester
                )
                isWideShort -> WideShortBody(
                    update = update,
                    linkError = linkError,
                    openUrl = openUrl,
                    checkUpdates = state::checkUpdates,
                    openLicense = openLicense,
                    licenseFocusRequester = licenseFocusRequester
                )
                else -> StackedBody(
                    compactResources = envelope == WindowEnvelope.COMPACT,
                    update = update,
                    linkError = linkError,
                    openUrl = openUrl,
                    checkUpdates = state::checkUpdates,
                    openLicense = openLicense,
                    licenseFocusRequester = licenseFocusRequester
                )
            }
        }
    }

    // Shown only while the flag is set. Its close callback is `closeLicense`, so closing it from
    // inside the dialog restores focus just as Back does.
    if (licenseDialogVisible) {
        AboutLicenseDialog(onClose = closeLicense)
    }
}

@Composable
private fun ExpandedBody(
    update: AboutUpdateState,
    linkError: String?,
    openUrl: (String) -> Unit,
    checkUpdates: () -> Unit,
    openLicense: () -> Unit,
    licenseFocusRequester: FocusRequester
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gutter = HubDimens.windowContentMargin
        // The support column takes a quarter of the width, but never less than its minimum.
        val supportWidth = maxOf(
            Dp(HubTokens.About.supportMinWidth.toFloat()),
            (maxWidth - gutter) / 4
        )
        // The primary column gets whatever width is left. For example, with a 1000dp width, a 24dp
        // gutter and a 280dp minimum, a quarter of 976dp is 244dp, so the support column becomes
        // 280dp and the primary column 696dp.
        val primaryWidth = maxWidth - gutter - supportWidth
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(Modifier.width(primaryWidth).testTag("about-resources")) {
                ResourcesSection(
                    compact = false,
                    linkError = linkError,
                    openUrl = openUrl
                )
            }
            Spacer(Modifier.width(gutter))
            Box(Modifier.width(supportWidth)) {
                AboutVersionPanel(
                    updateState = update,
                    onCheckUpdates = checkUpdates,
                    onOpenLicense = openLicense,
                    licenseFocusRequester = licenseFocusRequester
                )
            }
        }
    }
}

/**
 * Lays out the same two parts as the expanded body, but the support column has a width fixed by
 * tokens rather than one that scales with the window.
 */
@Composable
private fun WideShortBody(
    update: AboutUpdateState,
    linkError: String?,
    openUrl: (String) -> Unit,
    checkUpdates: () -> Unit,
    openLicense: () -> Unit,
    licenseFocusRequester: FocusRequester
) {
    // Fixed support column: the minimum support width plus a margin on each side;
    // the resources take the remaining width.
    val supportWidth = Dp(
        (HubTokens.About.supportMinWidth +
            HubTokens.SpaceSemantic.windowContentMargin * 2).toFloat()
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Weight is measured after the fixed-width spacer and support box, so the resources get
        // exactly the leftover width. For example, with a 280dp minimum and a 24dp margin, the
        // support box is 328dp.
        Box(
            Modifier.weight(1f).testTag("about-resources")
        ) {
            ResourcesSection(
                compact = false,
                linkError = linkError,
                openUrl = openUrl
            )
        }
        Spacer(Modifier.width(HubDimens.windowContentMargin))
        Box(Modifier.width(supportWidth)) {
            AboutVersionPanel(
                updateState = update,
                onCheckUpdates = checkUpdates,
                onOpenLicense = openLicense,
                licenseFocusRequester = licenseFocusRequester
            )
        }
    }
}

/**
 * Puts the resources at full width above the version panel, with one content margin between them,
 * for windows that are neither expanded nor wide-short.
 */
@Composable
private fun StackedBody(
    compactResources: Boolean,
    update: AboutUpdateState,
    linkError: String?,
    openUrl: (String) -> Unit,
    checkUpdates: () -> Unit,
    openLicense: () -> Unit,
    licenseFocusRequester: FocusRequester
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(Modifier.fillMaxWidth().testTag("about-resources")) {
            ResourcesSection(
                compact = compactResources,
                linkError = linkError,
                openUrl = openUrl
            )
        }
        Spacer(Modifier.height(HubDimens.windowContentMargin))
        AboutVersionPanel(
            updateState = update,
            onCheckUpdates = checkUpdates,
            onOpenLicense = openLicense,
            licenseFocusRequester = licenseFocusRequester,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Shows a title, then the two link tiles, then an inline error while `linkError` is set. Both
 * tiles call the shared `openUrl`, so a failure in either one appears here.
 */
@Composable
private fun ResourcesSection(
    compact: Boolean,
    linkError: String?,
    openUrl: (String) -> Unit
) {
    val colors = LocalHubColors.current
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            aboutText("AboutPage.k5fb2ffb7"),
            modifier = Modifier.testTag("about-resources-title"),
            color = colors.text,
            fontSize = HubTokens.Font.sectionTitleSize.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(HubDimens.betweenGroups))
        // When compact, the tiles stack at full width. Otherwise they share a row with equal
        // weights and a fixed gap.
        if (compact) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                OfficialResourceTile(openUrl, Modifier.fillMaxWidth())
                Spacer(Modifier.height(HubDimens.betweenGroups))
                StoreResourceTile(openUrl, Modifier.fillMaxWidth())
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HubDimens.betweenGroups),
                verticalAlignment = Alignment.Top
            ) {
                OfficialResourceTile(openUrl, Modifier.weight(1f))
                StoreResourceTile(openUrl, Modifier.weight(1f))
            }
        }
        if (linkError != null) {
            Spacer(Modifier.height(HubDimens.betweenGroups))
            // The failed URL is inserted into a localized template with `aboutArgs`, and the text
            // disappears once a later link opens successfully.
            Text(
                aboutArgs(aboutText("AboutPage.ka5a1b619"), linkError),
                modifier = Modifier.testTag("about-link-error"),
                color = colors.errorText,
                fontSize = HubTokens.Font.captionSize.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

/**
 * Builds the tile's description by joining its localized name with the domain it shows. A click
 * sends the HTTPS form of that domain to `openUrl`. The tags give tests stable handles for the
 * tile, name and domain.
 */
@Composable
private fun OfficialResourceTile(openUrl: (String) -> Unit, modifier: Modifier = Modifier) {
    val name = aboutText("AboutPage.k426fc3ba")
    AboutResourceTile(
        name = name,
        domain = "www.product-home.example",
        description = "$name, www.product-home.example",
        onClick = { openUrl("https://www.product-home.example") },
        modifier = modifier,
        tileTag = "about-resource-official",
        nameTag = "about-resource-name-official",
        domainTag = "about-resource-domain-official"
    )
}

/**
 * Mirrors the official tile with its own name, domain, URL and test tags, so both tiles report
 * failures the same way.
 */
@Composable
private fun StoreResourceTile(openUrl: (String) -> Unit, modifier: Modifier = Modifier) {
    val name = aboutText("AboutPage.k1935091d")
    AboutResourceTile(
        name = name,
        domain = "store.product-shop.example",
        description = "$name, store.product-shop.example",
        onClick = { openUrl("https://store.product-shop.example") },
        modifier = modifier,
        tileTag = "about-resource-store",
        nameTag = "about-resource-name-store",
        domainTag = "about-resource-domain-store"
    )
}
