/*
 * Runs Blockly programs through Executor against device "d", where CH1 is online and CH2 is
 * offline. Each test checks the RunReport and the power events the run emitted. program() chains
 * blocks through "next". run() collects powerChanged while the run goes, and subscribes to
 * finished before starting the run.
 */
package com.talvifen.hub.core.automation

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.PowerEv
import com.talvifen.hub.core.TagDatabase
import java.util.Collections
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ExecutorTest {
    private val tags = TagDatabase().apply { setChannels("d", listOf(Channel("CH1"), Channel("CH2", online = false))) }
    private val exec = Executor(tags).apply { setDeviceId("d") }
    @After fun tearDown() = exec.shutdown()

    /** A Blockly program whose top-level chain is [blocks], linked through "next". */
    private fun program(vararg blocks: String): JsonObject {
        // The fold starts from an empty string, so the last block is kept whole and each earlier
        // block wraps the chain after it in "next".
        val chain = blocks.reversed().fold("") { next, b ->
            if (next.isEmpty()) b else b.dropLast(1) + """, "next": {"block": $next}}"""
        }
        return Json.parseToJsonElement("""{"blocks": {"blocks": [$chain]}}""").jsonObject
    }
    private fun power(ch: String, mode: String) = """{"type": "hub_power", "fields": {"CHANNEL": "$ch", "MODE": "$mode"}}"""

    private fun run(p: JsonObject): Pair<RunReport, List<PowerEv>> = runBlocking {
        val power = Collections.synchronizedList(mutableListOf<PowerEv>())
        val col = launch(Dispatchers.Unconfined) { tags.powerChanged.collect { power += it } }
        // UNDISPATCHED subscribes to finished before exec.start runs, so a fast run's report is
        // not missed.
        val done = async(start = CoroutineStart.UNDISPATCHED) { exec.finished.first() }
        exec.start(p)
        val r = withTimeout(5000) { done.await() }
        // The collector is cancelled before the list is copied, so the returned events no longer
        // change.
        col.cancel()
        r to power.toList()
    }

    @Test fun flowPowersWaitsAndGivesVerdictFromChannelState() {
        val cond = """{"type": "hub_channel_state", "fields": {"CHANNEL": "CH1", "STATE": "on"}}"""
        val (r, power) = run(program(
            """{"type": "hub_start"}""",
            power("CH1", "on"),
            """{"type": "hub_wait", "fields": {"SECONDS": 0.1}}""",
            """{"type": "controls_if", "inputs": {"IF0": {"block": $cond},
                "DO0": {"block": {"type": "hub_pass"}}, "ELSE": {"block": {"type": "hub_fail"}}}}""",
            power("CH1", "off"),
        ))
        // The verdict is PASS because CH1 is on when the if block checks it. The run finishes with
        // no error reason.
        assertEquals(listOf("PASS", "finished", ""), listOf(r.verdict, r.status, r.errorReason))
        assertEquals(6, r.blockCount)
        assertEquals(listOf("开始运行", "通道 CH1 上电", "等待 0.1 秒", "判定 PASS", "通道 CH1 断电"), r.events)
        assertEquals(listOf(PowerEv("d", "CH1", true), PowerEv("d", "CH1", false)), power)
    }

    @Test fun switchingOnOfflineChannelFailsRunAndPowersParticipantsOff() {
        // Switching on offline CH2 fails the run at the second block. hub_pass is never reached,
        // so the verdict stays undecided.
        val (r, power) = run(program(power("CH1", "on"), power("CH2", "on"), """{"type": "hub_pass"}"""))
        assertEquals(listOf("未判定", "failed", "通道 CH2 已离线"), listOf(r.verdict, r.status, r.errorReason))
        assertEquals(listOf(PowerEv("d", "CH1", true)), power.take(1))
        // After the failure both channels are powered off. The order of those events is not
        // asserted, so they are compared as a set.
        assertEquals(setOf(PowerEv("d", "CH1", false), PowerEv("d", "CH2", false)), power.drop(1).toSet())
        assertEquals(false, tags.isChannelOn("d", "CH1"))
    }
}
