/*
 * Drives the monitor tab of MainActivity in a portrait phone layout while a StandInHub streams
 * samples over USB. Helpers find nodes by test tag in the unmerged tree and read their text
 * without failing when a node is missing, so checks on live values can be polled. Tests open the
 * tab after a device becomes active, then change ranges, time base, reference and channel
 * visibility through dropdowns, legend items and touch gestures on the waveform. Results are
 * checked through selection state, the waveform's content description and the stats text.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeRight
import com.talvifen.hub.MainActivity
import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.standin.StandInHub
import com.talvifen.hub.standin.StandInUsb
import com.talvifen.hub.standin.StandInUsbConnection
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The monitor tab of MainActivity with the stand-in hub attached over USB. */
@RunWith(RobolectricTestRunner::class)
// A phone in portrait: the compact layout with room for the rows under test.
@Config(shadows = [StandInUsbConnection::class], qualifiers = "w411dp-h891dp")
class MonitorTabTest {
    val hub = StandInHub("TH-0001", channels = 4)
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInUsb.beforeStart(hub)).around(rule)

    private fun waitFor(ms: Long = 10_000, what: () -> Boolean) = rule.waitUntil(ms) { what() }
    /**
     * The unmerged tree is searched so that tagged text nodes inside merged parents can be found.
     */
    private fun tag(t: String) = rule.onNodeWithTag(t, useUnmergedTree = true)
    private fun SemanticsNodeInteraction.text() =
        fetchSemanticsNode().config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString()
    /**
     * A missing node gives false instead of an exception, so the check can be polled.
     */
    private fun has(t: String, what: (String) -> Boolean) = runCatching { what(tag(t).text()) }.getOrDefault(false)
    private fun open(): String {
        // Waits for any active device and returns its id, for tests that need it.
        waitFor { rule.activity.activeIdState.value != null }
        rule.onNodeWithTag("nav-monitor").performClick()
        return rule.activity.activeIdState.value!!
    }
    /**
     * Matches the label inside the dropdown's subtree, which is its current selection, and not the
     * same text elsewhere.
     */
    private fun shows(dropdown: String, label: String) = rule.onNode(hasText(label, substring = true) and hasAnyAncestor(hasTestTag(dropdown)))
    private fun select(dropdown: String, option: String) {
        // Opens the dropdown, then picks the option by its visible text.
        rule.onNodeWithTag(dropdown).performClick()
        rule.onNodeWithText(option).performClick()
    }

    @Test
    fun headerShowsTheRateAndAManualRangeTurnsAutoOff() {
        open()
        // The status must show a rate of at least 1 Hz, written without a leading zero.
        waitFor { has("status-text") { Regex("已连接 · [1-9]\\d* Hz").matches(it) } }
        select("range-voltage", "20 mV/div")
        // Picking a manual volts-per-division turns auto off; clicking auto turns it back on.
        rule.onNodeWithTag("auto-voltage").assertIsNotSelected()
        rule.onNodeWithTag("auto-voltage").performClick()
        rule.onNodeWithTag("auto-voltage").assertIsSelected()
        select("time-base", "2 s/div")
        shows("time-base", "2 s/div").assertExists()
        // No new samples for more than a second reads 0 Hz.
        hub.silent = true
        waitFor { has("status-text") { it.endsWith(" 0 Hz") } }
    }

    @Test
    fun panelReferenceAndLegendHideAChannelFromChartAndStats() {
        val id = open()
        // The waveform's content description reports its baseline, which starts at the mean.
        rule.onNode(hasTestTag("waveform-voltage") and hasContentDescription("monitor-wave baseline=mean")).assertExists()
        rule.onNodeWithTag("reference-voltage").performScrollTo()
        // Choosing "零点" under the reference control switches the baseline to zero.
        rule.onNode(hasText("零点") and hasAnyAncestor(hasTestTag("reference-voltage"))).performClick()
        rule.onNode(hasTestTag("waveform-voltage") and hasContentDescription("monitor-wave baseline=zero")).assertExists()
        // Powers CH1 through TagDatabase so its statistics fill in.
        rule.activity.tagsState.value!!.setPower(id, "CH1", true)
        // Statistics per visible channel, in milli-units below 1.
        waitFor { has("stats-CH1-vav") { it.endsWith(" V") } && has("stats-CH1-iav") { it.endsWith(" mA") } }
        rule.onNodeWithTag("legend-voltage-CH1").performScrollTo().performClick()
        // Hiding a channel in the legend removes its stats row, while the other channels keep
        // theirs.
        rule.onNodeWithTag("legend-voltage-CH1").assertIsNotSelected()
        tag("stats-row-CH1").assertDoesNotExist()
        tag("stats-row-CH2").assertExists()
    }

    @Test
    fun doubleTapResetsAndPinchSnapsTheTimeBase() {
        open()
        select("time-base", "2 s/div")
        // A double tap resets the time base from 2 s to 1 s per division.
        rule.onNodeWithTag("waveform-voltage").performTouchInput { doubleClick() }
        shows("time-base", "1 s/div").assertExists()
        rule.onNodeWithTag("waveform-voltage").performTouchInput {
            // The fingers move apart from 80 px to 160 px, a zoom of 2, so 1 s/div snaps to 500
            // ms/div.
            pinch(center - Offset(40f, 0f), center - Offset(80f, 0f), center + Offset(40f, 0f), center + Offset(80f, 0f))
        }
        shows("time-base", "500 ms/div").assertExists()
    }

    @Test
    fun deviceChangeShowsHiddenChannelsAgain() {
        open()
        rule.onNodeWithTag("legend-voltage-CH1").performScrollTo().performClick()
        // CH1 is hidden before the device changes.
        rule.onNodeWithTag("legend-voltage-CH1").assertIsNotSelected()
        val devices = rule.activity.devicesState.value!!
        // Channels for the new device are set before it is registered, so it has a CH1 when
        // chosen.
        rule.activity.tagsState.value!!.setChannels("TH-0002", listOf(Channel("CH1"), Channel("CH2")))
        devices.registerDevice(Device(id = "TH-0002", name = "Bench B", supportsMeasurement = true, channelCount = 2))
        rule.onNodeWithTag("toolbar-device").performClick()
        rule.onNodeWithText("Bench B").performClick()
        waitFor { rule.activity.activeIdState.value == "TH-0002" }
        // After the change of device, CH1 is visible again.
        rule.onNodeWithTag("legend-voltage-CH1").assertIsSelected()
    }

    @Test
    fun dragLooksBackInHistoryClampedToItsSpan() {
        open()
        // The stand-in's voltage is a sine: any stretch of samples has a spread.
        waitFor { has("stats-CH1-vpp") { it != "—" && !it.startsWith("0 ") } }
        hub.silent = true
        // At 0 Hz no new samples arrive, so the history stops changing under the drag.
        waitFor { has("status-text") { it.endsWith(" 0 Hz") } }
        // A drag across the whole plot looks back one span, beyond the few seconds of history:
        // clamped, the window ends at the oldest sample, which alone gives no spread.
        rule.onNodeWithTag("waveform-voltage").performTouchInput { swipeRight() }
        waitFor { has("stats-CH1-vpp") { it == "0 V" } }
        rule.onNodeWithTag("waveform-voltage").performTouchInput { doubleClick() }
        // The double tap resets the lookback, and the window shows a spread again.
        waitFor { has("stats-CH1-vpp") { !it.startsWith("0 ") } }
    }

    @Test
    fun uiStateSurvivesRecreation() {
        open()
        select("time-base", "2 s/div")
        rule.onNodeWithTag("legend-voltage-CH1").performScrollTo().performClick()
        // Recreation destroys the activity and builds a new one, whose state must carry over the
        // time base and the hidden channel.
        rule.activityRule.scenario.recreate()
        waitFor { rule.activity.activeIdState.value != null }
        waitFor { runCatching { shows("time-base", "2 s/div").assertExists() }.isSuccess }
        // The new activity starts without its device; that is no device change.
        waitFor { runCatching { rule.onNodeWithTag("legend-voltage-CH1").assertExists() }.isSuccess }
        // CH1 is still hidden after the restart.
        rule.onNodeWithTag("legend-voltage-CH1").assertIsNotSelected()
    }
}
