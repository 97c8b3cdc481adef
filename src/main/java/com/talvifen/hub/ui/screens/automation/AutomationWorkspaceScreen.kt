package com.talvifen.hub.ui.screens.automation

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.talvifen.hub.bridge.AndroidBridge
import com.talvifen.hub.bridge.AutomationBridge
import com.talvifen.hub.bridge.ReportExporter
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.automation.Executor
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.design.LocalHubColors
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The automation workspace: a full-size [AutomationWebViewHost] wired to an
 * [AndroidBridge] around an [AutomationBridge].
 *
 * Theme pipeline: this composable maps the active hub theme's colors to CSS
 * custom properties and injects them into the page via [AndroidBridge.setTheme].
 */
@Composable
fun AutomationWorkspaceScreen(
    tags: TagDatabase,
    devices: DeviceManager,
    executor: Executor,
    flowsDir: File,
    reportsDir: File,
    scope: CoroutineScope,
    lang: AppLanguage,
    /** Id of the shell's active device; handed to the bridge whenever it changes. */
    activeDeviceId: String,
) {
    val isDarkTheme = isSystemInDarkTheme()
    val colors = LocalHubColors.current

    // Map theme tokens to CSS variable names. Recompute when the underlying color
    // context changes (e.g. theme switch).
    val theme = remember(isDarkTheme, colors) { automationCssTheme(isDarkTheme, colors) }

    val logic = remember(tags, devices, executor, flowsDir, reportsDir) {
        AutomationBridge(tags, devices, executor, flowsDir, reportsDir)
    }
    // A new bridge is built whenever the logic changes, and the DisposableEffect below then
    // disposes and closes the old one.
    val bridge = remember(logic) { AndroidBridge(logic, scope) }

    // Inject theme immediately, on every composition.
    bridge.setTheme(theme)

    // Re-inject when the theme changes while the route is alive so the page's CSS
    // custom properties update.
    LaunchedEffect(theme) {
        bridge.setTheme(theme)
    }

    // Feed the hub's active locale to the bridge's language field.
    LaunchedEffect(lang) { logic.setLanguage(lang.name.lowercase()) }

    // Feed the shell's active device to the bridge.
    LaunchedEffect(activeDeviceId) {
        logic.setActiveDevice(activeDeviceId)
    }

    // Set by AutomationWebViewHost; used to close overlays on back.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    val reportOpen = remember { mutableStateOf(false) }
    val shelfOpen = remember { mutableStateOf(false) }
    val handler = remember { Handler(Looper.getMainLooper()) }
    val context = LocalContext.current
    // The report JSON is carried from the bridge call to the launcher callback.
    val pendingExport = remember { mutableStateOf<PendingExport?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val pending = pendingExport.value
        // Cleared before the result is handled so a later picker result cannot reuse this export's
        // JSON or callback.
        pendingExport.value = null
        if (pending != null) {
            val result = when {
                // A null uri means the document picker was dismissed without choosing a file.
                uri == null -> AutomationStrings.exportCancelled(lang)
                else -> runCatching {
                    (context.contentResolver.openOutputStream(uri) ?: error("no output stream"))
                        .use { it.write(pending.json.toByteArray()) }
                }.fold(
                    { AutomationStrings.exportSuccess(lang, uri.toString()) },
                    { AutomationStrings.exportFailure(lang, it.message) },
                )
            }
            // Called once per export on cancel, write failure and success alike, so the page
            // always gets an answer.
            pending.onResult(result)
        }
    }
    val exporter = remember(launcher, handler) {
        ReportExporter { json, suggestedName, onResult ->
            handler.post {
                // Stored before launching so the result callback finds it; a second export before
                // the first returns replaces the first's JSON and callback.
                pendingExport.value = PendingExport(json, onResult)
                launcher.launch(suggestedName)
            }
        }
    }
    // Registers the exporter again whenever the bridge or exporter instance is replaced.
    LaunchedEffect(bridge, exporter) {
        bridge.setExporter(exporter)
    }

    // Track the page's report / shelf overlay open-state per bridge instance.
    DisposableEffect(bridge) {
        // The page reports overlay state from outside the main thread, so the state writes are
        // posted to the main looper.
        bridge.onReportOpenChanged = { open ->
            handler.post { reportOpen.value = open }
        }
        bridge.onShelfOverlayChanged = { open ->
            handler.post { shelfOpen.value = open }
        }
        onDispose {
            // Callbacks are detached before close so nothing reaches a disposed bridge's
            // listeners.
            bridge.onReportOpenChanged = null
            bridge.onShelfOverlayChanged = null
            // Clear locally: a disposed page invokes no JS callback to close overlays.
            shelfOpen.value = false
            reportOpen.value = false
            bridge.close()
        }
    }

    // Android back closes the shelf overlay first, otherwise the report.
    BackHandler(enabled = reportOpen.value || shelfOpen.value) {
        // The shelf is closed first when both overlays are open.
        if (shelfOpen.value) {
            webViewRef.value?.evaluateJavascript("closeShelfOverlay()", null)
        } else {
            webViewRef.value?.evaluateJavascript("closeReport()", null)
        }
    }

    AutomationWebViewHost(
        bridge = bridge,
        backgroundColor = colors.background,
        modifier = Modifier.fillMaxSize(),
        onCreated = { webViewRef.value = it },
        // Ask the page to save before the view is rebuilt.
        onRelease = { view -> view.evaluateJavascript("saveNow(false)", null) },
    )
}
