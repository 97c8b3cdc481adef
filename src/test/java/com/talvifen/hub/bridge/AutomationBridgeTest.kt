/*
 * Tests AutomationBridge over a TagDatabase with devices "a" and "b", each with one channel, a
 * real Executor and a DeviceManager. Flows and reports are kept under a temporary directory, and a
 * fixed clock makes report names predictable. Flow JSON is built as a Blockly program whose blocks
 * are chained through "next". runToEnd subscribes to executor.finished before starting the run, so
 * no report is missed. The last test puts AndroidBridge on the same logic to check the export
 * hand-off.
 */
package com.talvifen.hub.bridge

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.automation.Executor
import com.talvifen.hub.core.automation.RunReport
import java.io.File
import java.nio.file.Files
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the page's bridge: run gating, flow files, report files and history, export hand-off, texts. */
class AutomationBridgeTest {
    /**
     * Both devices have CH1, so power checks can tell which device a run actually switched.
     */
    private val tags = TagDatabase().apply {
        setChannels("a", listOf(Channel("CH1")))
        setChannels("b", listOf(Channel("CH1")))
    }
    private val executor = Executor(tags)
    private val devices = DeviceManager()
    private val dir = Files.createTempDirectory("bridge").toFile()
    /**
     * With a fixed clock every exportReport in a test falls in the same second, which makes the
     * suffix rule testable.
     */
    private val clock = Clock.fixed(Instant.parse("2026-01-02T03:04:05Z"), ZoneOffset.UTC)
    private val logic = AutomationBridge(tags, devices, executor, File(dir, "flows"), File(dir, "reports"), clock)

    @After fun tearDown() {
        executor.shutdown()
        devices.close()
        dir.deleteRecursively()
    }

    /**
     * Blocks are reversed and then reduced. Each earlier block drops its closing brace and wraps
     * the chain after it in "next". For example, (wait, power) becomes a wait whose next block is
     * power. reduce needs at least one block.
     */
    private fun flow(vararg blocks: String): String =
        """{"blocks": {"blocks": [${blocks.reversed().reduce { next, b -> b.dropLast(1) + """, "next": {"block": $next}}""" }}]}}"""
    private val powerOn = """{"type": "hub_power", "fields": {"CHANNEL": "CH1", "MODE": "on"}}"""
    private fun wait(s: Double) = """{"type": "hub_wait", "fields": {"SECONDS": $s}}"""

    private fun runToEnd(json: String, start: () -> Unit = { logic.runFlow(json) }): RunReport = runBlocking {
        // UNDISPATCHED runs async until it suspends inside first(), so the subscription exists
        // before start() runs. Even a run that finishes during start() is caught, within the 5 s
        // timeout.
        val done = async(start = CoroutineStart.UNDISPATCHED) { executor.finished.first() }
        start()
        withTimeout(5_000) { done.await() }
    }

    @Test fun aRunKeepsItsDeviceAndOnlyStartsFromIdleOrAnEnd() = runBlocking {
        val output = mutableListOf<String>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The Unconfined collector appends each message as soon as it is emitted, so the list can
        // be checked right after each call.
        scope.launch { logic.output.collect { output += it } }
        logic.setActiveDevice("a")
        // A zero-second wait fails validation: a message is emitted and the run state stays idle.
        logic.runFlow(flow(wait(0.0)))
        assertEquals(listOf("流程校验失败：等待时长须在 0.01s–24h 之间"), output)
        assertEquals("idle", logic.getRunState())

        // The app switches device while the wait runs: the run still powers the device it started on.
        val r = runToEnd(flow(wait(0.3), powerOn)) {
            // The second runFlow arrives while the first is running. The report's blockCount of 2
            // shows only the first flow ran. Switching to "b" mid-run does not redirect its
            // power-on.
            logic.runFlow(flow(wait(0.3), powerOn))
            logic.runFlow(flow(powerOn))
            logic.setActiveDevice("b")
        }
        assertEquals(listOf("finished", 2), listOf(r.status, r.blockCount))
        assertEquals(listOf(true, false), listOf(tags.isChannelOn("a", "CH1"), tags.isChannelOn("b", "CH1")))
        // Pausing after a run has finished leaves the state at finished.
        logic.pauseFlow()
        assertEquals("finished", logic.getRunState())
        // A new run may start from finished, and it uses "b", the device that is now active.
        runToEnd(flow(powerOn))
        assertTrue(tags.isChannelOn("b", "CH1"))
        // channelStateIs reads the active device, "b".
        assertTrue(logic.channelStateIs("CH1", "on"))
        scope.cancel()
    }

    @Test fun namedFlowsKeepTheirFileAndBadInputGivesTheMessage() {
        logic.setLanguage("en")
        // Saving under an existing name reuses its file, so "one" keeps flow-1.json. nextId
        // advances only for new names and ends at 3.
        assertEquals("Saved", logic.saveFlowNamed(flow(powerOn), "one"))
        assertEquals("Saved", logic.saveFlowNamed(flow(wait(1.0)), "one"))
        assertEquals("Saved", logic.saveFlowNamed(flow(powerOn), "two"))
        assertEquals("""{"nextId":3,"flows":{"one":"flow-1.json","two":"flow-2.json"}}""",
            kotlinx.serialization.json.Json.parseToJsonElement(File(dir, "flows/index.json").readText()).toString())
        assertTrue(logic.loadFlowByName("one").contains("hub_wait"))
        // An unknown name gives "{}" rather than an error.
        assertEquals("{}", logic.loadFlowByName("three"))
        assertEquals("Failed to parse flow JSON", logic.saveFlow("[", "x"))
        assertEquals("""{"valid":false,"errors":["hub_power has no channel selected"],"blockCount":1}""",
            logic.checkFlow(flow("""{"type": "hub_power", "fields": {"MODE": "on"}}""")))
        // After setLanguage("en"), localizeRunEvent turns a Chinese run event into its English
        // text, keeping the 5.0 figure.
        assertEquals("USB wait (re-enumerate) timed out after 5.0 s", logic.localizeRunEvent("等待 USB 重新枚举 超时（5.0 秒）"))
    }

    @Test fun reportFilesDoNotOverwriteAndHistoryKeepsTheNewestEight() {
        val first = File(logic.exportReport("1"))
        val second = File(logic.exportReport("2"))
        // A second export in the same second gets a "-1" suffix instead of overwriting the first,
        // and each file holds its own content.
        assertEquals(listOf("report-2026-01-02_03-04-05.json", "report-2026-01-02_03-04-05-1.json"), listOf(first.name, second.name))
        assertEquals("2", second.readText())
        (1..10).forEach { logic.recordReport(RunReport(startedAt = "t$it")) }
        // Eleven records are made, t10 twice, yet the newest eight run t10 down to t3. A repeated
        // startedAt does not add a second entry.
        logic.recordReport(RunReport(startedAt = "t10"))
        assertEquals((10 downTo 3).map { "t$it" }, logic.history().map { it.startedAt })
    }

    @Test fun aBusyOrFailingExporterIsAnsweredAtOnce() {
        val bridge = AndroidBridge(logic, CoroutineScope(Dispatchers.Unconfined))
        var finish: ((String) -> Unit)? = null
        // The exporter keeps onResult without calling it, so the export stays in flight. It also
        // checks that the suggested name comes from the fixed clock.
        bridge.setExporter { _, name, onResult -> assertEquals("report-2026-01-02_03-04-05.json", name); finish = onResult }
        // An empty answer means the export was handed off. A second request while one is in flight
        // is answered "busy" at once.
        assertEquals("", bridge.exportReport("{}"))
        assertEquals("busy", bridge.exportReport("{}"))
        // Calling the kept callback records its result and clears the in-flight flag.
        finish!!("done")
        assertEquals(listOf("done", "false"), listOf(bridge.lastExportResult, bridge.isExportInFlight.toString()))
        // An exporter that throws is answered with the prefixed failure message, and the in-flight
        // flag is cleared.
        bridge.setExporter { _, _, _ -> error("no picker") }
        assertEquals("导出失败：no picker", bridge.exportReport("{}"))
        assertEquals(false, bridge.isExportInFlight)
        bridge.close()
    }
}
