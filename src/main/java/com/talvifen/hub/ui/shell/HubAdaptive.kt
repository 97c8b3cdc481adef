/*
 * Sorts the available width into three envelope classes and lays out a main pane with a detail
 * surface that follows the class. ProvideWindowEnvelope measures its width and publishes the class
 * through LocalWindowEnvelope. HubDetailScaffold reads that class to choose between a side
 * inspector and a modal bottom sheet; outside a provider it falls back to the expanded layout. On
 * the sheet path, edge-to-edge hosts cap the sheet below the status bar and drop the handle, and
 * other hosts get DenseDragHandle. HubBackHandler sends a back press either to closing the detail
 * or to going home.
 */
package com.talvifen.hub.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.R as m3cR
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/** The current window envelope; expanded unless provided. */
val LocalWindowEnvelope = staticCompositionLocalOf { WindowEnvelope.EXPANDED }

/** Width breakpoints for the window envelope classes. */
fun windowEnvelopeFor(widthDp: Float): WindowEnvelope = when {
    // Breakpoints are inclusive lower bounds tested from widest down, so 1024 is expanded, 1023.5
    // is medium, 720 is medium and 719 is compact.
    widthDp >= 1024f -> WindowEnvelope.EXPANDED
    widthDp >= 720f -> WindowEnvelope.MEDIUM
    else -> WindowEnvelope.COMPACT
}

/** A wide but short (landscape) viewport counts as vertically compact. Width-class
 * membership is left to windowEnvelopeFor(). */
fun isWideShort(widthDp: Float, heightDp: Float): Boolean =
    widthDp >= 720f && heightDp < 480f

/** The same test for the Dp sizes a BoxWithConstraints hands its content. */
fun isWideShort(width: Dp, height: Dp): Boolean = isWideShort(width.value, height.value)

@Composable
fun ProvideWindowEnvelope(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width is the maxWidth constraint given to this fill-max-size box, not the display
        // width, so a provider nested in a narrower region classifies that region; for example,
        // 800 dp gives MEDIUM.
        val env = windowEnvelopeFor(maxWidth.value)
        CompositionLocalProvider(LocalWindowEnvelope provides env) { content() }
    }
}

/**
 * On expanded, the main pane with an inspector panel beside it; on medium/compact, main owns
 * the full region and the detail surfaces as a `ModalBottomSheet` while [detailOpen] is set.
 */
@Composable
fun HubDetailScaffold(
    detailOpen: Boolean,
    onCloseDetail: () -> Unit,
    main: @Composable () -> Unit,
    detail: @Composable () -> Unit,
    skipPartiallyExpanded: Boolean = false,
    edgeToEdge: Boolean = false,
) {
    // The expanded branch ignores detailOpen: detail is composed in the inspector even when no
    // detail is open.
    when (LocalWindowEnvelope.current) {
        WindowEnvelope.EXPANDED -> Row(Modifier.fillMaxSize()) {
            // weight(1f) gives main whatever width is left after the fixed inspector width.
            Box(Modifier.weight(1f)) { main() }
            Box(
                Modifier
                    .width(HubTokens.Device.inspectorWidth.dp)
                    .fillMaxHeight()
                    .testTag("hub-detail-panel"),
            ) { detail() }
        }

        WindowEnvelope.MEDIUM, WindowEnvelope.COMPACT -> {
            Box(Modifier.fillMaxSize()) { main() }
            // The sheet and its state exist only while detailOpen is true, so the remembered sheet
            // state is dropped on close and starts fresh on each open.
            if (detailOpen) {
                val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = skipPartiallyExpanded)
                val density = LocalDensity.current
                val view = LocalView.current
                val context = LocalContext.current
                // Insets are in pixels, and missing root insets, such as on a view that is not yet
                // attached, give 0.
                val statusBarHeight = ViewCompat.getRootWindowInsets(view)
                    ?.getInsets(WindowInsetsCompat.Type.statusBars())
                    ?.top ?: 0
                // This is a second source: it reads the platform status_bar_height dimension by
                // name, and a lookup that returns id 0 yields 0.
                val frameworkStatusBarHeight = run {
                    val res = context.resources
                    val id = res.getIdentifier("status_bar_height", "dimen", "android")
                    if (id > 0) res.getDimensionPixelSize(id) else 0
                }
                // Taking the larger pixel reading keeps a cap when one source reports 0; for
                // example, 63 px from insets and 72 px from resources gives 72.
                val topInset = if (edgeToEdge) {
                    maxOf(
                        statusBarHeight,
                        frameworkStatusBarHeight,
                    )
                } else {
                    0
                }
                val screenHeight = LocalConfiguration.current.screenHeightDp.dp
                ModalBottomSheet(
                    onDismissRequest = onCloseDetail,
                    modifier = if (edgeToEdge) {
                        // The pixel inset is converted to dp before subtracting. At density 3, 72
                        // px is 24 dp, so an 800 dp screen caps the sheet at 776 dp.
                        Modifier.heightIn(max = screenHeight - with(density) { topInset.toDp() })
                    } else {
                        Modifier
                    },
                    sheetState = sheetState,
                    // Edge-to-edge host: no local handle; otherwise the dense local handle.
                    dragHandle = if (edgeToEdge) {
                        {}
                    } else {
                        { DenseDragHandle() }
                    },
                ) {
                    // The 200 dp minimum keeps the sheet at a usable height when detail content is
                    // small or empty.
                    Box(Modifier.fillMaxWidth().heightIn(min = 200.dp)) { detail() }
                }
            }
        }
    }
}

/** Dense drag handle: a 32×4 grabber bar carrying the Material drag-handle description,
 * coloured from the hub tokens. */
@Composable
internal fun DenseDragHandle() {
    val c = LocalHubColors.current
    // This reuses the Material 3 library's own drag-handle description, so accessibility services
    // announce it like the stock handle.
    val a11y = stringResource(m3cR.string.m3c_bottom_sheet_drag_handle_description)
    Box(
        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp)
            .semantics { contentDescription = a11y },
        contentAlignment = Alignment.Center,
    ) {
        // A 2 dp corner radius is half the 4 dp height, which rounds the bar's ends fully.
        Box(Modifier.size(32.dp, 4.dp).background(c.border, RoundedCornerShape(2.dp)))
    }
}

/** Centralised back: detail open → close detail; otherwise go back home. */
@Composable
fun HubBackHandler(
    detailOpen: Boolean,
    onCloseDetail: () -> Unit,
    onBackHome: () -> Unit,
    enabled: Boolean = detailOpen,
) {
    // enabled defaults to detailOpen, so by default the handler is active only while detail is
    // open. onBackHome runs only when a caller passes enabled = true with detailOpen false.
    BackHandler(enabled = enabled) {
        if (detailOpen) onCloseDetail() else onBackHome()
    }
}
