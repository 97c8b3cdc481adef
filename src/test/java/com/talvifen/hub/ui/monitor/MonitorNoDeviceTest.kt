/*
 * Starts MainActivity with no hub on USB and checks that the monitor's empty state can rescan and
 * show feedback.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.talvifen.hub.MainActivity
import org.junit.Rule
import org.junit.Test
import com.talvifen.hub.standin.StandInUsb
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity with no hub attached: the monitor shows its empty state with a rescan. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MonitorNoDeviceTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInUsb.beforeStart(null)).around(rule)

    @Test
    fun emptyStateRescansAndReportsNoDevice() {
        rule.onNodeWithTag("nav-monitor").performClick()
        rule.onNodeWithTag("monitor-empty").assertExists()
        rule.onNodeWithTag("empty-rescan").performClick()
        // Feedback appears once the rescan is done.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("empty-feedback").fetchSemanticsNodes().isNotEmpty() }
        // After that the rescan button is enabled again, ready for a new try.
        rule.onNodeWithTag("empty-rescan").assertIsEnabled()
    }
}
