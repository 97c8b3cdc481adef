/*
 * Runs MainActivity's console tab under Robolectric with a four-channel StandInHub on USB, in a
 * portrait phone layout. Each test waits for an active device, acts through tagged nodes or
 * directly on the tag store and device manager, and then checks the result. Results come from two
 * sides: the hub's coils, where index 0 is CH1, and the text of unmerged semantics nodes. Waits
 * poll with a 10 s limit because the hub is polled in the background, so both the coils and the
 * screen change some time after an action.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.talvifen.hub.MainActivity
import com.talvifen.hub.core.modbus.TalvifenModbus as M
import com.talvifen.hub.standin.StandInHub
import com.talvifen.hub.standin.StandInUsb
import com.talvifen.hub.standin.StandInUsbConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The console tab (the start tab) of MainActivity with the stand-in hub attached over USB. */
@RunWith(RobolectricTestRunner::class)
// A phone in portrait: the compact layout with room for the rows under test.
@Config(shadows = [StandInUsbConnection::class], qualifiers = "w411dp-h891dp")
class ConsoleTabTest {
    val hub = StandInHub("TH-0001", channels = 4)
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInUsb.beforeStart(hub)).around(rule)

    private val tags get() = rule.activity.tagsState.value!!
    private val devices get() = rule.activity.devicesState.value!!
    /**
     * Polls the condition for up to 10 s.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }
    private fun attached(): String {
        waitFor { rule.activity.activeIdState.value != null }
        return rule.activity.activeIdState.value!!
    }
    /**
     * The unmerged tree is used so tags on inner nodes can be reached and read.
     */
    private fun tag(t: String) = rule.onNodeWithTag(t, useUnmergedTree = true)
    private fun SemanticsNodeInteraction.text() =
        fetchSemanticsNode().config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString()
    /**
     * Reading a node that is not composed yet throws; runCatching turns that into false, so the
     * wait keeps polling.
     */
    private fun waitText(t: String, what: (String) -> Boolean) = waitFor { runCatching { what(tag(t).text()) }.getOrDefault(false) }
    /**
     * The four channels' coils in channel order, for example coils(M::coilPower) == [CH1..CH4
     * power].
     */
    private fun coils(addr: (Int) -> Int) = (0 until 4).map { hub.store.coil(addr(it)) }
    /**
     * The switch under the node tagged t, matched by its toggleable semantics.
     */
    private fun toggle(t: String) = rule.onNode(isToggleable() and hasAnyAncestor(hasTestTag(t)))

    @Test
    fun headerShowsTheDeviceStateAndTheBusSummary() {
        val id = attached()
        waitFor { rule.onAllNodesWithText("在线").fetchSemanticsNodes().isNotEmpty() }
        val d = devices.deviceById(id)!!
        // The range text is built from the device's own ranges with the app's formatSignificant.
        assertEquals("0–${formatSignificant(d.voltageRange)} V / 0–${formatSignificant(d.currentRange)} A", tag("summary-range").text())
        assertEquals("0.000 A", tag("summary-current").text())
        tags.setPower(id, "CH2", true)
        // The powered channel's current, from the hub's registers.
        waitText("summary-current") { it != "0.000 A" }
        // The displayed current is compared with the store's CH2 measurement within 0.2 A.
        assertEquals(tags.channels(id)[1].measurement.current, tag("summary-current").text().removeSuffix(" A").toDouble(), 0.2)
    }

    @Test
    fun allOnSwitchesTheHubAndIsBlockedByInterlock() {
        val id = attached()
        tag("all-on").performClick()
        // All four power coils must be on, and the feedback reports 4.
        waitFor { coils(M::coilPower).all { it } }
        waitText("feedback") { it == "已接通 4 路输出" }
        // A second press finds nothing to switch and shows the other message.
        tag("all-on").performClick()
        waitText("feedback") { it == "当前没有可接通的输出" }
        // Turning on interlock disables the button, and its content description gives the reason.
        devices.updateDevice(devices.deviceById(id)!!.copy(interlockEnabled = true))
        waitFor { runCatching { rule.onNodeWithTag("all-on").assertIsNotEnabled() }.isSuccess }
        rule.onNode(hasTestTag("all-on") and hasContentDescription("设备已启用互锁，无法一次接通全部通道")).assertExists()
    }

    @Test
    fun allOffAsksFirstThenSwitchesThePoweredOutputsOff() {
        val id = attached()
        tags.setPower(id, "CH1", true)
        tags.setPower(id, "CH3", true)
        // CH1 and CH3 are coil indices 0 and 2.
        waitFor { coils(M::coilPower) == listOf(true, false, true, false) }
        waitFor { runCatching { rule.onNodeWithTag("all-off").assertIsEnabled() }.isSuccess }
        tag("all-off").performClick()
        // The confirmation dialog names the count of powered outputs, 2.
        rule.onNodeWithText("将关断全部 2 路输出。", substring = true).assertExists()
        rule.onNodeWithText("取消").performClick()
        // Cancelling leaves every coil as it was.
        assertEquals(listOf(true, false, true, false), coils(M::coilPower))
        tag("all-off").performClick()
        // The match is limited to clickable nodes inside the dialog, so only its confirm button is
        // pressed.
        rule.onNode(hasText("全部关断") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitFor { coils(M::coilPower).none { it } }
        waitText("feedback") { it == "已关断 2 路输出" }
        waitFor { runCatching { rule.onNodeWithTag("all-off").assertIsNotEnabled() }.isSuccess }
    }

    @Test
    fun quickDataLineSwitchesAreNotUndoneByAPoll() {
        val id = attached()
        tags.setPower(id, "CH1", true)
        waitFor { hub.store.coil(M.coilPower(0)) }
        tag("channel-row-CH1").performClick()
        // A slow link: each poll holds the session for a while.
        hub.latencyMs = 10
        // The data line as the store shows it, at each change: a poll read before a switch must not switch it back.
        val seen = mutableListOf(false)
        val store = tags
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            // Records only changes of CH1's data line, so the list holds each value the store
            // passed through, once per change.
            store.tagChanged.collect { if (it.second == "CH1") store.channels(id)[0].dataLineOn.let { on -> if (seen.last() != on) seen += on } }
        }
        // What the detail's switch does on a tap, nine times, each after a poll or two.
        val switches = List(9) { it % 2 == 0 }
        // The 50 ms gap leaves room for polls between the switches.
        for (on in switches) { store.setDataLine(id, "CH1", on); Thread.sleep(50) }
        waitFor { hub.store.coil(M.coilData(0)) }
        Thread.sleep(300)
        watch.cancel()
        // The list must be the initial false followed by exactly the nine switched values. A stale
        // poll that put a value back would add an extra entry.
        assertEquals(listOf(false) + switches, seen)
        waitFor { runCatching { toggle("line-data").assertIsOn() }.isSuccess }
    }

    @Test
    fun selectingAChannelOpensItsDetailAndBackReturnsToTheRememberedRow() {
        attached()
        tag("channel-row-CH2").performClick()
        // In the compact layout the detail replaces the channel rail.
        tag("console-rail").assertDoesNotExist()
        assertEquals("CH2", tag("channel-name").text())
        Espresso.pressBack()
        // Back returns to the list with CH2 still marked as selected.
        rule.onNode(hasTestTag("channel-row-CH2") and hasContentDescription("当前选中通道")).assertExists()
        // The selection is kept by the tab's saved state while another tab is shown.
        rule.onNodeWithTag("nav-about").performClick()
        rule.onNodeWithTag("nav-console").performClick()
        rule.onNode(hasTestTag("channel-row-CH2") and hasContentDescription("当前选中通道")).assertExists()
        // The back press did not finish the activity.
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun channelDetailRenamesSwitchesLinesReadsAndResetsEnergy() {
        val id = attached()
        tag("channel-row-CH1").performClick()
        tag("channel-rename").performClick()
        tag("channel-name-field").performTextReplacement("  Bench fan ")
        tag("channel-name-save").performClick()
        // The name is trimmed before it is stored.
        assertEquals("Bench fan", tags.channels(id)[0].name)
        // The data line needs power first.
        toggle("line-data").assertIsNotEnabled()
        rule.onNodeWithText("需先接通供电").assertExists()
        toggle("line-power").performScrollTo().performClick()
        waitFor { hub.store.coil(M.coilPower(0)) }
        waitFor { runCatching { toggle("line-data").assertIsEnabled() }.isSuccess }
        toggle("line-data").performScrollTo().performClick()
        waitFor { hub.store.coil(M.coilData(0)) }
        waitText("readout-voltage") { it.endsWith(" V") }
        // Energy builds up while CH1 is powered with its data line on.
        waitFor { tags.channels(id)[0].measurement.energy > 0.01 }
        val before = tags.channels(id)[0].measurement.energy
        tag("readout-energy").performScrollTo().performClick()
        // Tapping the energy readout resets it, so it drops below the earlier value.
        assertTrue(tags.channels(id)[0].measurement.energy < before)
        tag("usb-toggle").performScrollTo().performClick()
        assertEquals("未枚举", tag("usb-info").text())
        // Taking the device offline shows the offline note and disables the power switch.
        devices.setDeviceOnline(id, false)
        waitFor { runCatching { tag("offline-note").assertExists() }.isSuccess }
        assertEquals("离线", tag("detail-status").text())
        toggle("line-power").assertIsNotEnabled()
    }

    @Test
    fun signalLanesShowStatsFreezeAndClearTheHistory() {
        val id = attached()
        tags.setPower(id, "CH1", true)
        tag("channel-row-CH1").performClick()
        // The stats line shows a pp figure once CH1 has samples.
        waitText("stats-voltage") { it.startsWith("pp ") }
        tag("freeze-button").performScrollTo().performClick()
        rule.onNode(hasTestTag("freeze-button") and hasText("恢复波形")).assertExists()
        val frozen = tag("stats-voltage").text()
        Thread.sleep(300)
        rule.waitForIdle()
        // While frozen, the stats text stays the same after 300 ms and a recompose.
        assertEquals(frozen, tag("stats-voltage").text())
        tag("freeze-button").performClick()
        val buffer = rule.activity.bufferState.value!!
        // After unfreezing, more than 20 raw samples are collected so that clearing makes a
        // visible drop.
        waitFor { buffer.rawCount(id, "CH1") > 20 }
        val count = buffer.rawCount(id, "CH1")
        tag("clear-history").performScrollTo().performClick()
        // Clearing the history removes buffered samples for CH1.
        assertTrue(buffer.rawCount(id, "CH1") < count)
    }
}
