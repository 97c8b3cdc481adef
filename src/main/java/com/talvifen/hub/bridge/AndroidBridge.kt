package com.talvifen.hub.bridge

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.merge
import org.json.JSONObject

class AndroidBridge(
    private val logic: AutomationBridge,
    private val scope: CoroutineScope
) {
    private var webView: WebView? = null

    // Child scope for the signal-forwarding collectors below. It is a child of
    // `scope`, so it cancels with it, but cancelling `bridgeJob` (via `close()`)
    // stops only these collectors and never touches `scope` itself.
    private val bridgeJob = SupervisorJob(scope.coroutineContext[Job])
    private val bridgeScope = CoroutineScope(scope.coroutineContext + bridgeJob)

    // Optional exporter; when set, exportReport hands the report off to it and
    // the result arrives later through the exportFinished signal.
    @Volatile private var exporter: ReportExporter? = null

    /** The last export result message (success or failure). */
    @Volatile var lastExportResult: String? = null
        private set

    /** Invoked (from a `@JavascriptInterface` thread, not necessarily the main
     * thread) when the page toggles the report overlay. */
    @Volatile var onReportOpenChanged: ((Boolean) -> Unit)? = null

    /** Same as `onReportOpenChanged`, but for the shelf overlay. */
    @Volatile var onShelfOverlayChanged: ((Boolean) -> Unit)? = null

    fun close() {
        // Stops only the signal collectors; the WebView stays attached until detach is called.
        bridgeJob.cancel()
    }

    fun setExporter(value: ReportExporter?) {
        exporter = value
    }

    fun detach(view: WebView? = webView) {
        if (view == null) return
        // Each teardown step is best-effort; a failure in one must not skip the rest.
        runCatching { view.stopLoading() }
        runCatching { view.removeJavascriptInterface("AndroidBridge") }
        runCatching { view.webViewClient = WebViewClient() }
        runCatching { view.destroy() }
        // Only forgets the stored view when it is the one being detached, so detaching some other
        // view leaves the attached one in place.
        if (webView == view) webView = null
    }

    fun attach(webView: WebView) {
        // The interface and signal collectors are set up before loadUrl so the page's first
        // scripts can already call AndroidBridge and receive signals.
        this.webView = webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(this, "AndroidBridge")
        wireSignals(webView)
        webView.loadUrl("file:///android_asset/blockly/index.html")
    }

    /**
     * The page receives "{}" until setTheme is first called.
     */
    @Volatile private var themeCss: String = "{}"

    /** Re-color an already-loaded webview after a theme change. */
    fun setTheme(css: String) {
        // Stored even with no view attached, so a page loaded later still gets this theme through
        // themeJson.
        themeCss = css
        // Post onto the WebView's UI thread.
        val v = webView ?: return
        // The CSS is passed as a quoted JS string literal and parsed on the page, so quotes or
        // newlines in it cannot break the script.
        v.post { v.evaluateJavascript("applyTheme(JSON.parse(${JSONObject.quote(css)}))", null) }
    }

    @JavascriptInterface fun themeJson(): String = themeCss

    // ---- Validation ----
    @JavascriptInterface fun checkFlow(json: String): String = logic.checkFlow(json)

    // ---- Run state ----
    @JavascriptInterface fun getRunState(): String = logic.getRunState()
    @JavascriptInterface fun getVerdict(): String = logic.getVerdict()
    @JavascriptInterface
    fun getLastReport(): String {
        // The literal "null" lets the page parse the result as JSON whether or not a report
        // exists.
        val r = logic.lastReport() ?: return "null"
        return logic.reportJson(r) ?: "null"
    }
    @JavascriptInterface fun getEvents(): String = logic.eventsJson()
    @JavascriptInterface fun getHistory(): String = logic.historyJson()

    // ---- Flow lifecycle ----
    @JavascriptInterface fun runFlow(json: String) = logic.runFlow(json)
    @JavascriptInterface fun runFlowStep(json: String) = logic.runFlowStep(json)
    @JavascriptInterface fun setActiveDevice(deviceId: String) = logic.setActiveDevice(deviceId)
    @JavascriptInterface fun pauseFlow() = logic.pauseFlow()
    @JavascriptInterface fun resumeFlow() = logic.resumeFlow()
    @JavascriptInterface fun stepFlow() = logic.stepFlow()
    @JavascriptInterface fun stopFlow() = logic.stopFlow()

    // ---- Safety ----
    @JavascriptInterface fun safetyPowerOff() = logic.safetyPowerOff()

    // ---- State queries (synchronous) ----
    @JavascriptInterface fun listDevices(): String = logic.listDevices()
    @JavascriptInterface fun listChannels(deviceId: String): String = logic.listChannels(deviceId)
    @JavascriptInterface fun getMeasurement(deviceId: String, channelId: String, metric: String): Double = logic.getMeasurement(deviceId, channelId, metric)
    @JavascriptInterface fun isChannelOn(deviceId: String, channelId: String): Boolean = logic.isChannelOn(deviceId, channelId)

    // ---- Channel predicates ----
    @JavascriptInterface fun usbMatched(channel: String, match: String, value: String): Boolean = logic.usbMatched(channel, match, value)
    @JavascriptInterface fun channelStateIs(channel: String, state: String): Boolean = logic.channelStateIs(channel, state)

    // ---- save / load / export ----
    @JavascriptInterface fun saveFlow(json: String, name: String): String = logic.saveFlow(json, name)
    @JavascriptInterface fun saveFlowNamed(json: String, name: String): String = logic.saveFlowNamed(json, name)
    @JavascriptInterface fun loadFlow(): String = logic.loadFlow()

    // ---- Multi-flow ----
    @JavascriptInterface fun listFlows(): String = logic.listFlowsJson()
    @JavascriptInterface fun loadFlowByName(name: String): String = logic.loadFlowByName(name)

    // Guards against a second export starting while the exporter is still busy.
    private val exportInFlight = AtomicBoolean(false)
    val isExportInFlight: Boolean get() = exportInFlight.get()

    // With an exporter the call returns at once and the result is delivered via the
    // exportFinished signal; otherwise the report is written synchronously here.
    @JavascriptInterface fun exportReport(json: String): String {
        val exp = exporter
        if (exp != null) {
            // Non-blocking: returns now, JS resolves via exportFinished signal later.
            if (!exportInFlight.compareAndSet(false, true)) {
                return "busy"
            }
            return try {
                exp.export(json, logic.suggestedReportFileName()) { msg ->
                    exportInFlight.set(false)
                    dispatchExport(msg)
                }
                ""
            } catch (e: Exception) {
                // A throwing exporter never calls back, so the flag must be released here or every
                // later export would return "busy".
                exportInFlight.set(false)
                val msg = logic.exportFailureMessage(e.message)
                dispatchExport(msg)
                msg
            }
        }
        val path = logic.exportReport(json)
        // An empty path from the synchronous writer means the write failed.
        val msg = if (path.isNotEmpty()) logic.exportSuccessMessage(path) else logic.exportFailureMessage()
        dispatchExport(msg)
        return msg
    }

    @JavascriptInterface fun setReportOpen(open: Boolean) {
        onReportOpenChanged?.invoke(open)
    }

    @JavascriptInterface fun setShelfOverlayOpen(open: Boolean) {
        onShelfOverlayChanged?.invoke(open)
    }

    @JavascriptInterface fun language(): String = logic.language.value

    private fun dispatchExport(msg: String) {
        lastExportResult = msg
        val view = webView ?: return
        view.post { view.evaluateJavascript("__dispatchBridgeSignal('exportFinished', ${JSONObject.quote(msg)})", null) }
    }

    private fun pushSignal(view: WebView, expr: String) {
        bridgeScope.launch {
            // evaluateJavascript is posted to the view's UI thread, as WebView calls must run
            // there.
            view.post { view.evaluateJavascript(expr, null) }
        }
    }

    private fun wireSignals(view: WebView) {
        // All collectors run in `bridgeScope`, so one failing doesn't cancel the
        // others and `close()` tears them all down together.
        val exec = logic.executor

        bridgeScope.launch {
            merge(exec.logText, logic.output).collect { line ->
                pushSignal(view, "__dispatchBridgeSignal('programOutput', ${JSONObject.quote(logic.localizeRunEvent(line))})")
            }
        }
        bridgeScope.launch {
            logic.channelChanged.collect { (id, en) ->
                pushSignal(view, "__dispatchBridgeSignal('channelChanged', ${JSONObject.quote(id)}, ${JSONObject.quote(en)})")
            }
        }
        bridgeScope.launch {
            exec.blockStarted.collect { id ->
                pushSignal(view, "__dispatchBridgeSignal('blockStarted', ${JSONObject.quote(id)})")
            }
        }
        bridgeScope.launch {
            exec.stateChanged.collect { st ->
                pushSignal(view, "__dispatchBridgeSignal('runStateChanged', ${JSONObject.quote(st)})")
            }
        }
        bridgeScope.launch {
            exec.verdictChanged.collect { v ->
                pushSignal(view, "__dispatchBridgeSignal('verdictChanged', ${JSONObject.quote(v)})")
            }
        }
        bridgeScope.launch {
            exec.waitProgress.collect { p ->
                pushSignal(view, "__dispatchBridgeSignal('waitProgress', ${JSONObject.quote(logic.localizeRunEvent(p.detail))}, ${p.remainingSec}, ${p.totalSec})")
            }
        }
        bridgeScope.launch {
            exec.finished.collect { report ->
                logic.recordReport(report)
                // The report JSON goes in unquoted as an object; a null result interpolates as the
                // literal null.
                pushSignal(view, "__dispatchBridgeSignal('reportReady', ${logic.reportJson(report)})")
            }
        }

        bridgeScope.launch {
            // Skip the current value replayed on subscribe; only real changes are signalled.
            logic.languageChanged.drop(1).collect { lang ->
                pushSignal(view, "__dispatchBridgeSignal('languageChanged', ${JSONObject.quote(lang)})")
            }
        }
    }
}

/** Installs [bridge] on the automation page's [webView] and loads the page. */
fun installAutomationWebView(webView: WebView, bridge: AndroidBridge) = bridge.attach(webView)
