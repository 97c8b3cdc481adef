/*
 * Checks UI building blocks under Robolectric: the bottom navigation with language-dependent
 * labels through a Compose test rule, the English lookup for desktop strings, the window-size
 * breakpoints, and the rules for committing a device name or address. Apart from the navigation
 * test, these are plain function calls with no composition.
 */
package com.talvifen.hub.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.talvifen.hub.core.Device
import com.talvifen.hub.ui.design.desktopTextFor
import com.talvifen.hub.ui.shell.HubBottomNav
import com.talvifen.hub.ui.shell.WindowEnvelope
import com.talvifen.hub.ui.shell.hubNavItems
import com.talvifen.hub.ui.shell.isWideShort
import com.talvifen.hub.ui.shell.windowEnvelopeFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiFoundationTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun languageSwitchesTabLabelsAndBottomNavReportsTappedTab() {
        // Both values are Compose state, so changing lang or tab recomposes the content.
        var lang by mutableStateOf(AppLanguage.ZH)
        var tab by mutableStateOf("console")
        rule.setContent {
            CompositionLocalProvider(LocalAppLanguage provides lang) {
                // The nav reports a tap through the callback, which stores it in tab; tab then
                // flows back in as the selected item.
                HubBottomNav(hubNavItems(strings()), tab) { tab = it }
            }
        }
        rule.onNodeWithText("实时监测").assertExists()
        // Changing lang recomposes the labels without calling setContent again.
        lang = AppLanguage.EN
        rule.onNodeWithText("Monitor").assertExists()
        rule.onNodeWithText("实时监测").assertDoesNotExist()
        rule.onNodeWithTag("nav-log").performClick()
        assertEquals("log", tab)
        rule.onNodeWithTag("nav-log").assertIsSelected()
        // The ids do not depend on language, and this fixes their order.
        assertEquals(
            listOf("console", "monitor", "timeline", "automation", "schedule", "device", "log", "about"),
            hubNavItems(appStrings(AppLanguage.EN)).map { it.id },
        )
    }

    @Test
    fun desktopTextTranslatesOnlyInEnglishAndFallsBackToTheSource() {
        assertEquals("Saved", desktopTextFor("已保存", AppLanguage.EN))
        assertEquals("已保存", desktopTextFor("已保存", AppLanguage.ZH))
        // A source string with no English entry is returned unchanged.
        assertEquals("没有这条", desktopTextFor("没有这条", AppLanguage.EN))
    }

    @Test
    fun windowEnvelopeBreakpoints() {
        // Widths below 720 are compact, widths from 720 up to below 1024 are medium, and 1024 and
        // above is expanded.
        assertEquals(WindowEnvelope.COMPACT, windowEnvelopeFor(719.9f))
        assertEquals(WindowEnvelope.MEDIUM, windowEnvelopeFor(720f))
        assertEquals(WindowEnvelope.MEDIUM, windowEnvelopeFor(1023.9f))
        assertEquals(WindowEnvelope.EXPANDED, windowEnvelopeFor(1024f))
        // Wide-short needs a width of at least 720 and a height below 480; a width of 719 or a
        // height of 480 each fail.
        assertEquals(true, isWideShort(720.dp, 479.dp))
        assertEquals(false, isWideShort(719.dp, 300.dp))
        assertEquals(false, isWideShort(1200.dp, 480.dp))
    }

    @Test
    fun deviceFieldCommitRules() {
        val offline = Device("d1", name = "bench", address = "1", online = false)
        val online = offline.copy(online = true)
        // The name is trimmed before the comparison, so the same name padded with spaces is
        // Unchanged, even offline.
        assertEquals(DeviceFieldCommit.Unchanged, commitDeviceName(offline, "  bench "))
        // An actual change needs the device to be online.
        assertEquals(DeviceFieldCommit.Rejected(DeviceFieldError.Offline), commitDeviceName(offline, "rack"))
        assertEquals("rack", (commitDeviceName(online, " rack ") as DeviceFieldCommit.Applied).device.name)
        // The address is validated before the online check.
        assertEquals(DeviceFieldCommit.Rejected(DeviceFieldError.InvalidAddress), commitDeviceAddress(offline, "0x1G"))
        assertEquals(DeviceFieldCommit.Rejected(DeviceFieldError.Offline), commitDeviceAddress(offline, "12"))
        // 256 is rejected as an address even when the device is online.
        assertEquals(DeviceFieldCommit.Rejected(DeviceFieldError.InvalidAddress), commitDeviceAddress(online, "256"))
        // A valid hex address is stored as typed, with no conversion.
        assertEquals("0x1f", (commitDeviceAddress(online, "0x1f") as DeviceFieldCommit.Applied).device.address)
    }
}
