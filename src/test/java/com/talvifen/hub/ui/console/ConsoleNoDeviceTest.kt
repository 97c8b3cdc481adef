/*
 * Starts MainActivity with no hub (StandInUsb.beforeStart(null)) in a portrait phone layout, and
 * checks the console's empty state and its rescan button. A coroutine in the activity's scope
 * counts deviceListChanged emissions. The compose clock is then stepped by hand, so the rescan can
 * be seen both during its wait and after it.
 */
package com.talvifen.hub.ui.screens.console

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talvifen.hub.MainActivity
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import com.talvifen.hub.standin.StandInUsb
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity with no hub attached: the console offers a rescan. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ConsoleNoDeviceTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInUsb.beforeStart(null)).around(rule)

    @Test
    fun rescanScansAndReportsWhenStillNoDevice() {
        var scans = 0
        val devices = rule.activity.devicesState.value!!
        // Each emission of deviceListChanged counts as one scan.
        rule.activity.scope.launch { devices.deviceListChanged.collect { scans++ } }
        rule.onNodeWithTag("console-empty").assertExists()
        assertTrue(rule.onAllNodesWithText("未连接").fetchSemanticsNodes().isNotEmpty())
        rule.waitForIdle()
        // Scans from start-up are discarded, so only the rescan's are counted.
        scans = 0
        // The clock is stepped by hand so the scan's wait is seen from both sides.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("rescan").performClick()
        // 100 ms into the scan, its progress message shows and the button is disabled.
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("正在重新扫描设备…").assertExists()
        rule.onNodeWithTag("rescan").assertIsNotEnabled()
        // 1,700 ms in total passes the scan's wait. Then the not-found message shows and the
        // button is enabled again.
        rule.mainClock.advanceTimeBy(1_600)
        rule.onNodeWithText("未发现新设备，请检查 USB 连接或供电").assertExists()
        rule.onNodeWithTag("rescan").assertIsEnabled()
        assertTrue(scans > 0)
    }
}
