package com.talvifen.hub.ui.screens.automation

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.talvifen.hub.bridge.AndroidBridge
import com.talvifen.hub.bridge.installAutomationWebView

/** Test tag of the automation [WebView]. */
internal const val AUTOMATION_WEBVIEW_TAG = "automation-webview"

/**
 * The automation screen's [WebView] surface. Wires the view to native services via
 * [AndroidBridge] and, when removed from composition, releases it and detaches it from the bridge.
 */
@Composable
internal fun AutomationWebViewHost(
    bridge: AndroidBridge,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    onCreated: (WebView) -> Unit = {},
    onRelease: (WebView) -> Unit = {},
) {
    // The created view, kept so it can be released and detached when this surface is disposed.
    val view = remember(bridge) { mutableStateOf<WebView?>(null) }
    // Keyed on bridge, so a new bridge disposes this effect and detaches the view from the old
    // one.
    DisposableEffect(bridge) {
        onDispose {
            // runCatching lets detach still run when onRelease throws, so a failing callback
            // cannot leave the view attached.
            view.value?.let { v ->
                runCatching { onRelease(v) }
                bridge.detach(v)
            }
            // Cleared so a later disposal does not release or detach the same view again.
            view.value = null
        }
    }

    // Keyed on bridge too: a new bridge gets a new WebView (the old one was destroyed by detach).
    key(bridge) { AndroidView(
        modifier = modifier.testTag(AUTOMATION_WEBVIEW_TAG),
        factory = { ctx ->
            WebView(ctx).also { webView ->
                webView.setBackgroundColor(backgroundColor.toArgb())
                installAutomationWebView(webView, bridge)
                // Recorded right after the bridge is installed, so disposal can find and detach
                // the view.
                view.value = webView
                onCreated(webView)
            }
        },
    ) }
}
