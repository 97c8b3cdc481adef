/*
 * Loads the packed Blockly automation page into headless Chromium with a JavaScript bridge stub.
 * It drives the page by clicking its buttons and firing bridge signals, then reads the results
 * back from the dumped DOM. page() writes a patched copy of index.html beside the assets,
 * chromium() runs the browser once per call with a fresh profile, and the test parses a JSON
 * summary that the driver script leaves in a pre element. A final screenshot run checks that the
 * page renders.
 */
package com.talvifen.hub.ui.automation

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The automation page (assets/blockly, as the build packs it into target/assets) in headless Chromium,
 * with the stand-in AndroidBridge of stubs/page: Robolectric's WebView runs no JavaScript.
 */
class AutomationPageTest {
    /**
     * The test asserts this path is executable before it launches anything.
     */
    private val chromium = File("/usr/bin/chromium")
    private val dir = File("target/assets/blockly")

    private fun chromium(vararg args: String): String {
        // Each run gets its own profile directory, which finally removes whether the run succeeds
        // or throws.
        val profile = Files.createTempDirectory("chromium").toFile()
        try {
            // --virtual-time-budget lets load handlers and page timers run before the DOM is
            // dumped or the screenshot taken.
            val p = ProcessBuilder(listOf(chromium.path, "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=$profile", "--window-size=1000,700", "--virtual-time-budget=3000") + args)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // stdout is read to the end before waitFor, so the browser cannot stall on a full
            // pipe; stderr goes to DISCARD and never fills.
            val out = p.inputStream.bufferedReader().readText()
            assertTrue(p.waitFor(90, TimeUnit.SECONDS))
            return out
        } finally {
            profile.deleteRecursively()
        }
    }

    /** index.html with the stand-in bridge loaded first and [driver] at the end of the body. */
    private fun page(name: String, driver: String = ""): String {
        val stub = File("stubs/page/android-bridge.js").absoluteFile.toURI()
        // The error collector is inserted as the first script so errors during load are caught.
        // The bridge stub loads next so the page scripts can find it, and the driver goes at the
        // end of the body.
        val html = File(dir, "index.html").readText()
            .replaceFirst("<script", "<script>onerror = function (m) { (window.pageErrors = window.pageErrors || []).push(m) }</script>" +
                "<script src=\"$stub\"></script><script")
            .replace("</body>", "$driver</body>")
        // The copy is written into dir so its relative asset paths resolve as they do in
        // index.html.
        return File(dir, name).apply { writeText(html) }.absoluteFile.toURI().toString()
    }

    @Test fun pageDrivesTheBridgeAndAnswersTheKotlinSide() {
        assertTrue("Debian's chromium is not installed (.ci/run installs it)", chromium.canExecute())
        // On load the driver clicks every toolbar action, fires bridge signals, and reads the
        // status text before and after the language change. It then serializes its findings into
        // pre#check.
        val driver = """<script>addEventListener('load', function () {
            function click(a) { document.querySelector('[data-act="' + a + '"]').click(); }
            ['check', 'run', 'step', 'pause', 'resume', 'stop', 'safety', 'save'].forEach(click);
            document.getElementById('name').value = 'bench'; click('saveAs');
            click('shelf'); document.querySelector('#flows button').click();
            click('report'); click('export');
            __dispatchBridgeSignal('runStateChanged', 'running'); __dispatchBridgeSignal('blockStarted', 'power');
            __dispatchBridgeSignal('verdictChanged', 'PASS'); __dispatchBridgeSignal('waitProgress', 'Wait 2 s', 1.5, 2);
            var status = document.getElementById('status').textContent;
            __dispatchBridgeSignal('exportFinished', 'Exported to x');
            var exportMsg = document.getElementById('exportMsg').textContent;
            __dispatchBridgeSignal('languageChanged', 'zh');
            var statusZh = document.getElementById('status').textContent;
            closeReport(); saveNow(false); applyTheme({ background: '#102030' });
            var ws = Blockly.getMainWorkspace(), out = document.createElement('pre');
            out.id = 'check';
            out.textContent = JSON.stringify({ errors: window.pageErrors || [], calls: bridgeCalls.map(function (c) { return c.split('(')[0]; }),
              savedAs: bridgeCalls.filter(function (c) { return c.indexOf('saveFlowNamed') == 0; })[0].split(',').pop(),
              blocks: ws.getAllBlocks(false).length, top: ws.getTopBlocks()[0].type, status: status, statusZh: statusZh, exportMsg: exportMsg,
              output: document.getElementById('out').textContent, run: document.querySelector('[data-act="run"]').textContent,
              overlays: [document.getElementById('shelf').hidden, document.getElementById('report').hidden],
              background: getComputedStyle(document.body).backgroundColor });
            document.body.appendChild(out);
        });</script>"""
        val dom = chromium("--dump-dom", page("check.html", driver))
        // JSON.stringify escapes newlines, so the pre content is one line and the regex needs no
        // dot-all flag. &amp; is undone last, so text such as &amp;lt; is not decoded twice.
        val text = Regex("<pre id=\"check\">(.*?)</pre>").find(dom)?.groupValues?.get(1)
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&amp;", "&") ?: error("no result in\n$dom")
        val r = Json.parseToJsonElement(text).jsonObject
        fun s(k: String) = r[k]!!.jsonPrimitive.content
        // No script errors were recorded during load or while driving the page.
        assertEquals("[]", r["errors"].toString())
        // These are the bridge calls in order, by name only: the startup calls come first, then
        // the calls each click makes. setShelfOverlayOpen and setReportOpen are each called once
        // to open and once to close.
        assertEquals(listOf("themeJson", "language", "loadFlow", "getRunState", "checkFlow", "runFlow", "getRunState",
            "runFlowStep", "pauseFlow", "resumeFlow", "stopFlow", "safetyPowerOff", "saveFlow", "saveFlowNamed",
            "listFlows", "setShelfOverlayOpen", "loadFlowByName", "setShelfOverlayOpen", "getLastReport", "getHistory",
            "setReportOpen", "exportReport", "setReportOpen", "saveFlow"), r["calls"]!!.jsonArray.map { it.jsonPrimitive.content })
        // split(',').pop() keeps the last argument together with the closing parenthesis of the
        // recorded call.
        assertEquals("bench)", s("savedAs"))
        // the stand-in's saved flow: start, power, wait, if (+ condition, pass, fail)
        assertEquals(listOf("7", "hub_start"), listOf(s("blocks"), s("top")))
        // The status joins the run state, the verdict and the wait label with elapsed and total
        // seconds.
        assertEquals("Running · PASS · Wait 2 s 1.5/2 s", s("status"))
        // languageChanged re-renders only the run-state word; the verdict and wait text stay as
        // they were.
        assertEquals("运行中 · PASS · Wait 2 s 1.5/2 s", s("statusZh"))
        assertEquals("Exported to x", s("exportMsg"))
        assertTrue(s("output"), s("output").startsWith("Valid: 6 blocks\nsaved\nsaved\nExported to x"))
        // The run button label follows the language too.
        assertEquals("运行", s("run"))
        // Both overlays end up hidden: the shelf after a flow is picked, and the report after
        // closeReport.
        assertEquals("[true,true]", r["overlays"].toString())
        // The theme colour #102030 is 16, 32, 48 in decimal.
        assertEquals("rgb(16, 32, 48)", s("background"))

        // The old screenshot is deleted first so a stale file cannot pass the size check.
        val shot = File("target/automation-page.png").absoluteFile.apply { delete() }
        chromium("--screenshot=$shot", page("stubbed.html"))
        // A file over 10,000 bytes points to a rendered page rather than an empty image.
        assertTrue(shot.length() > 10_000)
    }
}
