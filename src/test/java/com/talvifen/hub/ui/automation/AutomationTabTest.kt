/*
 * Drives MainActivity's automation tab under Robolectric with a StandInHub attached over USB, and
 * calls the AndroidBridge that the tab registers on its WebView. RecordingWebView shadows WebView
 * and keeps every evaluated script in one shared list, so tests can see what was sent back to the
 * page. The rule chain sets up the hub, clears that list, and only then launches the activity.
 * Each test opens the tab through its nav tag and takes the bridge from the WebView shadow. It
 * builds Blockly workspace JSON with flow, power and wait, then watches the hub's coils, the run
 * state and the signal names pulled from the recorded scripts.
 */
package com.talvifen.hub.ui.automation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.talvifen.hub.MainActivity
import com.talvifen.hub.bridge.AndroidBridge
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.UsbDeviceInfo
import com.talvifen.hub.core.modbus.TalvifenModbus as M
import com.talvifen.hub.standin.StandInHub
import com.talvifen.hub.standin.StandInUsb
import com.talvifen.hub.standin.StandInUsbConnection
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView with every evaluated script kept: the signals and calls the page receives. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script goes into the companion list, which is shared by every WebView. Only the
        // chain's clear step empties it, before each test's activity starts.
        scripts += script
        super.evaluateJavascript(script, callback)
    }
    /**
     * A copy-on-write list lets tests filter and count it while scripts are still being appended.
     */
    companion object { val scripts = CopyOnWriteArrayList<String>() }
}

/**
 * The automation tab as MainActivity starts it, with the stand-in hub over USB: the page's calls go
 * to the AndroidBridge the tab installs on its WebView, as the page makes them (assets/blockly/hub.js).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbConnection::class, RecordingWebView::class])
class AutomationTabTest {
    private val hub = StandInHub("TH-0001", channels = 4)
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The order matters: the hub is in place before MainActivity launches, and the script list is
     * emptied just before launch. Scripts the page receives at start-up are therefore kept, and
     * none are left over from an earlier test.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInUsb.beforeStart(hub)).around(object : ExternalResource() {
        override fun before() = RecordingWebView.scripts.clear()
    }).around(rule)

    private val activity get() = rule.activity
    /**
     * The double bang makes a test fail at once if the activity has not published its tag
     * database.
     */
    private val tags get() = activity.tagsState.value!!
    /** Also runs what the bridge posted to the WebView (signals). */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /**
     * Searches the decor view depth-first for the first WebView. It returns null once the tab has
     * left the screen, which the back test checks.
     */
    private fun webView(): WebView? {
        fun find(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)
    }

    /** Opens the tab with the hub attached; the page's bridge. */
    private fun openTab(): AndroidBridge {
        // The tab is opened only after an active device id exists, so the bridge starts with the
        // hub attached.
        waitFor { activity.activeIdState.value != null }
        rule.onNodeWithTag("nav-automation").performClick()
        rule.waitForIdle()
        val view = webView()!!
        val shadow = Shadow.extract<ShadowWebView>(view)
        assertEquals("file:///android_asset/blockly/index.html", shadow.lastLoadedUrl)
        // The object registered under the name AndroidBridge, so calls on it are the same calls
        // the page's script makes.
        return shadow.getJavascriptInterface("AndroidBridge") as AndroidBridge
    }

    /** A Blockly workspace (as the page serializes it) whose top chain is [blocks], linked through "next". */
    private fun flow(vararg blocks: String): String =
        """{"blocks": {"languageVersion": 0, "blocks": [${blocks.reversed().reduce { next, b -> b.dropLast(1) + """, "next": {"block": $next}}""" }}]}}"""
    /**
     * Each block string ends in '}', which flow drops so it can splice in the next block. For
     * flow(a, b, c) the list reverses to [c, b, a] and reduce starts from c. It makes b + "next":
     * {"block": c}}, then wraps that in a the same way, so c nests in b and b nests in a. A single
     * block comes back unchanged. The id "p" + channel + mode makes each power block distinct per
     * channel and mode.
     */
    private fun power(ch: String, mode: String) = """{"type": "hub_power", "id": "p$ch$mode", "fields": {"CHANNEL": "$ch", "MODE": "$mode"}}"""
    private fun wait(s: Double) = """{"type": "hub_wait", "fields": {"SECONDS": $s}}"""
    /**
     * Keeps the first single-quoted argument of each dispatch call, the signal name. For example,
     * __dispatchBridgeSignal('languageChanged', "en") gives languageChanged. As a set it shows
     * that a signal arrived, not how many times.
     */
    private fun signals() = RecordingWebView.scripts.filter { it.startsWith("__dispatchBridgeSignal('") }
        .map { it.substringAfter("('").substringBefore("'") }.toSet()

    @Test fun checkAndRunReachTheHubSignalThePageAndExportTheReport() {
        val b = openTab()
        assertTrue(activity.assets.open("blockly/blockly_compressed.js").use { it.available() > 100_000 })
        assertTrue(b.themeJson().contains("\"background\":\"#"))
        val id = activity.activeIdState.value!!
        // CH2 is marked enumerated with vid 1209 and pid 0001, so the flow's hub_wait_usb block
        // matching "1209:0001" is satisfied.
        tags.setUsbDevice(id, "CH2", UsbDeviceInfo(enumerated = true, vid = "1209", pid = "0001"))
        val voltage = """{"type": "logic_compare", "fields": {"OP": "GT"}, "inputs": {"A": {"block": {"type": "hub_sensor",
            "fields": {"CHANNEL": "CH1", "METRIC": "voltage"}}}, "B": {"shadow": {"type": "math_number", "fields": {"NUM": 1}}}}}"""
        val on = """{"type": "hub_channel_state", "fields": {"CHANNEL": "CH1", "STATE": "on"}}"""
        val f = flow("""{"type": "hub_start", "id": "start"}""", power("CH1", "on"),
            """{"type": "hub_wait_usb", "fields": {"MODE": "enumerated", "CHANNEL": "CH2", "MATCH": "vidpid", "VALUE": "1209:0001", "TIMEOUT": 5}}""",
            wait(0.3), """{"type": "hub_wait_until", "fields": {"TIMEOUT": 5}, "inputs": {"CONDITION": {"block": $voltage}}}""",
            """{"type": "controls_if", "inputs": {"IF0": {"block": $on}, "DO0": {"block": {"type": "hub_verdict", "fields": {"RESULT": "PASS"}}},
                "ELSE": {"block": {"type": "hub_fail"}}}}""", """{"type": "hub_log", "fields": {"TEXT": "done"}}""")
        // The count of 13 includes nested and shadow blocks: start, power, wait_usb, wait,
        // wait_until, compare, sensor, number, if, channel_state, verdict, fail and log.
        assertEquals("""{"valid":true,"errors":[],"blockCount":13}""", b.checkFlow(f))
        // A 0.0 s wait is below the range named in the error, so the flow is invalid; its one
        // block is still counted.
        assertEquals("""{"valid":false,"errors":["等待时长须在 0.01s–24h 之间"],"blockCount":1}""", b.checkFlow(flow(wait(0.0))))

        b.runFlow(f)
        waitFor { b.getRunState() == "finished" }
        assertEquals("PASS", b.getVerdict())
        // CH1 is coil index 0; this confirms the flow's power block reached the hub itself, not
        // only the tag store.
        waitFor { hub.store.coil(M.coilPower(0)) }
        val report = Json.parseToJsonElement(b.getLastReport()).jsonObject
        assertEquals("PASS", report["verdict"]!!.jsonPrimitive.content)
        assertEquals("日志: done", report["events"]!!.jsonArray.last().jsonPrimitive.content)
        assertEquals(1, Json.parseToJsonElement(b.getHistory()).jsonArray.size)
        waitFor { "reportReady" in signals() }
        // Each kind of block in the flow produced its signal: output from the log, channel
        // changes, block starts, run state, verdict and wait progress.
        assertTrue(signals().containsAll(listOf("programOutput", "channelChanged", "blockStarted", "runStateChanged", "verdictChanged", "waitProgress")))

        // Export through the document picker the tab opens; then without one, into filesDir/reports.
        assertEquals("", b.exportReport("""{"verdict":"PASS"}"""))
        // The empty return above means the export is handed to a document picker, and its outcome
        // arrives later through lastExportResult.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("report-[0-9_-]+\\.json")))
        val uri = Uri.parse("content://docs/report.json")
        // The registered stream captures whatever the tab writes to the chosen content URI.
        val written = ByteArrayOutputStream().also { shadowOf(activity.contentResolver).registerOutputStream(uri, it) }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { b.lastExportResult == "已导出到 $uri" }
        assertEquals("""{"verdict":"PASS"}""", written.toString())
        waitFor { "exportFinished" in signals() }
        // With no exporter set, exportReport writes a file straight away and returns its message
        // with the path.
        b.setExporter(null)
        val msg = b.exportReport("{}")
        // The file path is what follows the message's fixed prefix.
        val file = File(msg.removePrefix("已导出到 "))
        assertEquals(File(activity.filesDir, "reports"), file.parentFile)
        assertEquals("{}", file.readText())
    }

    @Test fun stepPauseResumeStopAndSafetyPowerOff() {
        val b = openTab()
        b.runFlowStep(flow(power("CH1", "on"), power("CH2", "on"), wait(30.0), """{"type": "hub_pass"}"""))
        // The first block runs, then the run holds before the next one.
        waitFor { hub.store.coil(M.coilPower(0)) && b.getRunState() == "paused" }
        // The sleep gives a run that failed to pause time to switch CH2, so the next check would
        // catch it.
        Thread.sleep(200)
        assertEquals(false, hub.store.coil(M.coilPower(1)))
        // stepFlow runs just the next block (CH2 on) and holds again.
        b.stepFlow()
        waitFor { hub.store.coil(M.coilPower(1)) }
        b.resumeFlow()
        // resumeFlow changes the state before it returns, so no wait is needed here.
        assertEquals("running", b.getRunState())
        b.pauseFlow()
        assertEquals("paused", b.getRunState())
        b.resumeFlow()
        // During a run only the flow's channels go off, and the run stops.
        b.safetyPowerOff()
        // The run powered CH1 and CH2 (coils 0 and 1), and both must go off together with the
        // stop.
        waitFor { b.getRunState() == "stopped" && !hub.store.coil(M.coilPower(0)) && !hub.store.coil(M.coilPower(1)) }
        assertEquals("stopped", Json.parseToJsonElement(b.getLastReport()).jsonObject["status"]!!.jsonPrimitive.content)

        // CH3 is coil index 2.
        b.runFlow(flow(power("CH3", "on"), wait(30.0)))
        waitFor { hub.store.coil(M.coilPower(2)) }
        b.stopFlow()
        waitFor { b.getRunState() == "stopped" }
        // stopFlow ends the run but leaves on the output the flow switched on.
        assertTrue(hub.store.coil(M.coilPower(2)))
        // Outside a run every output goes off.
        b.safetyPowerOff()
        waitFor { !hub.store.coil(M.coilPower(2)) }
    }

    @Test fun flowsAreSavedListedAndLoadedAndDeviceAndLanguageFollowTheApp() {
        val b = openTab()
        val f = flow(power("CH1", "on"))
        // The name is trimmed before saving.
        assertEquals("已保存", b.saveFlow(f, " bench "))
        // loadFlow returns the last saved flow under its trimmed name. The workspace is
        // re-serialized compactly and embedded as an escaped string.
        assertEquals("""{"name":"bench","json":"${Json.parseToJsonElement(f).toString().replace("\"", "\\\"")}"}""", b.loadFlow())
        assertEquals("已保存", b.saveFlowNamed(f, "B"))
        assertEquals("已保存", b.saveFlowNamed(flow(wait(1.0)), "A"))
        // A name that is blank after trimming is refused with a message instead of being saved.
        assertEquals("请输入编排名称", b.saveFlowNamed(f, " "))
        // A is listed before B, although B was saved first.
        assertEquals("""["A","B"]""", b.listFlows())
        assertTrue(b.loadFlowByName("A").contains("hub_wait"))
        // Two named flows give two numbered files, next to current.json and index.json.
        assertEquals(setOf("current.json", "index.json", "flow-1.json", "flow-2.json"), File(activity.filesDir, "flows").list()!!.toSet())

        // The active device: the page's channel predicates read the app's device.
        b.runFlow(f)
        waitFor { b.getRunState() == "finished" && hub.store.coil(M.coilPower(0)) }
        waitFor { b.channelStateIs("CH1", "on") }
        // A second device is registered so the toolbar's device menu can offer it.
        activity.devicesState.value!!.registerDevice(Device(id = "TH-0002", name = "Bench B", model = "HBP_USB2_4CH"))
        rule.onNodeWithTag("toolbar-device").performClick()
        rule.onNodeWithText("Bench B").performClick()
        // After the switch, channelStateIs reads TH-0002, where CH1 was never powered.
        waitFor { !b.channelStateIs("CH1", "on") }

        rule.onNodeWithTag("toolbar-language").performClick()
        waitFor { b.language() == "en" }
        // saveFlow with an empty name still saves, now answering in English.
        assertEquals("Saved", b.saveFlow(f, ""))
        waitFor { RecordingWebView.scripts.contains("__dispatchBridgeSignal('languageChanged', \"en\")") }

        // Leaving the tab asks the page to save first.
        rule.onNodeWithTag("nav-console").performClick()
        rule.waitForIdle()
        // Leaving the tab evaluated saveNow(false) in the page.
        assertTrue(RecordingWebView.scripts.contains("saveNow(false)"))
    }

    @Test fun backClosesTheShelfThenTheReportThenLeavesTheTab() {
        val b = openTab()
        b.setShelfOverlayOpen(true)
        b.setReportOpen(true)
        rule.waitForIdle()
        fun count(script: String) = RecordingWebView.scripts.count { it == script }
        Espresso.pressBack()
        // With both open, the first back closes only the shelf overlay.
        assertEquals(listOf(1, 0), listOf(count("closeShelfOverlay()"), count("closeReport()")))
        // Once the page reports the shelf closed, the next back goes to the report.
        b.setShelfOverlayOpen(false)
        rule.waitForIdle()
        Espresso.pressBack()
        assertEquals(listOf(1, 1), listOf(count("closeShelfOverlay()"), count("closeReport()")))
        b.setReportOpen(false)
        rule.waitForIdle()
        assertTrue(webView() != null)
        // With nothing open in the page, back leaves the tab, and its WebView is gone from the
        // window.
        Espresso.pressBack()
        rule.waitForIdle()
        assertEquals(null, webView())
    }
}
