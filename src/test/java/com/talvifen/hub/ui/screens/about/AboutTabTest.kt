/*
 * Drives the About tab of the launched MainActivity under Robolectric by Compose test tags: its
 * header, the resource tiles that open links, the update check and the licence dialog. The
 * RuleChain runs StandInUsb.beforeStart(hub) outside the compose rule, so the hub is set up before
 * the activity launches. StandInUsbConnection is installed as a shadow through @Config. Intents
 * that open links are not followed; they are read back from the shadow activity through
 * nextView().
 */
package com.talvifen.hub.ui.screens.about

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.espresso.Espresso
import com.talvifen.hub.MainActivity
import com.talvifen.hub.standin.StandInHub
import com.talvifen.hub.standin.StandInUsb
import com.talvifen.hub.standin.StandInUsbConnection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The About tab (关于) of MainActivity as it starts, with the stand-in hub attached over USB. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbConnection::class])
class AboutTabTest {
    /**
     * A hub with four channels, handed to the rule chain below.
     */
    private val hub = StandInHub("TH-0001", channels = 4)
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInUsb.beforeStart(hub)).around(rule)

    /**
     * Every test enters through nav-about and asserts about-page, so a failed navigation shows up
     * here rather than at a later tag.
     */
    private fun openAbout() {
        rule.onNodeWithTag("nav-about").performClick()
        rule.onNodeWithTag("about-page").assertExists()
    }

    /**
     * Robolectric records started activities instead of opening them. Each call takes the next one
     * off that record, so the checks must follow the order of the taps.
     */
    private fun nextView(): Intent = shadowOf(rule.activity).nextStartedActivity

    @Test
    fun headerShowsTheAppAndVersion() {
        openAbout()
        rule.onNodeWithTag("about-app-name").assertTextContains("TalvifenUSBHub Pro")
        // The view scrolls first because the version row can sit below the visible area.
        rule.onNodeWithTag("about-version-value").performScrollTo().assertTextContains("v1.0")
    }

    @Test
    fun tilesOpenTheirUrlByTapKeyOrAccessibilityAndAFailureShowsTheUrl() {
        openAbout()
        // The first way in is a plain tap.
        rule.onNodeWithTag("about-resource-official").performScrollTo().performClick()
        nextView().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://www.product-home.example", it.dataString)
        }
        // The second way focuses the tile through its accessibility action, then presses Enter on
        // it.
        rule.onNodeWithTag("about-resource-store").performScrollTo()
            .performSemanticsAction(SemanticsActions.RequestFocus)
        rule.onNodeWithTag("about-resource-store").performKeyInput { pressKey(Key.Enter) }
        assertEquals("https://store.product-shop.example", nextView().dataString)
        // The third way invokes the accessibility click directly.
        rule.onNodeWithTag("about-resource-official").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("https://www.product-home.example", nextView().dataString)

        // No browser: the link error names the URL to visit by hand.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.onNodeWithTag("about-resource-store").performClick()
        rule.onNodeWithTag("about-link-error").performScrollTo()
            .assertTextContains("store.product-shop.example", substring = true)
    }

    @Test
    fun checkForUpdatesFollowsTheValidatedNetwork() {
        // The active network gets INTERNET and VALIDATED before the tab opens, which the check
        // needs in order to report up to date.
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        openAbout()
        rule.onNodeWithTag("about-check-update").performScrollTo()
        // The main clock is stopped so the running state can be seen. At 100 ms the status shows
        // the check in progress and the button is disabled; at 1100 ms the result is shown and the
        // button is enabled again.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("about-check-update").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithTag("about-update-status").assertTextContains("正在查找新版本…")
        rule.onNodeWithTag("about-check-update").assertIsNotEnabled()
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithTag("about-update-status").assertTextContains("未发现可用更新")
        rule.onNodeWithTag("about-check-update").assertIsEnabled()

        // Dropping the active network makes the next check end in the service-unavailable text
        // within 1100 ms.
        shadowOf(cm).setActiveNetworkInfo(null)
        rule.onNodeWithTag("about-check-update").performClick()
        rule.mainClock.advanceTimeBy(1100)
        rule.onNodeWithTag("about-update-status").assertTextContains("更新服务暂不可用", substring = true)
    }

    @Test
    fun licenceOpensAndEachWayOfClosingReturnsFocusToTheEntry() {
        openAbout()
        // Close is pressed through its accessibility action: an injected tap does not reach a
        // full-width Compose dialog under Robolectric.
        val closers = listOf<() -> Unit>(
            { rule.onNodeWithTag("about-license-close").performSemanticsAction(SemanticsActions.OnClick) },
            { rule.onNodeWithTag("about-license-close").performKeyInput { pressKey(Key.Escape) } },
            { Espresso.pressBack() },
        )
        // Each way of closing runs the full cycle: open from the entry, check the text, close,
        // then confirm that the dialog is gone and focus is back on the entry.
        for (close in closers) {
            rule.onNodeWithTag("about-license-entry").performScrollTo().performClick()
            // The licence text must be scrollable and must contain the expected name.
            rule.onNodeWithTag("about-license-text").assert(hasScrollAction())
                .assertTextContains("Portline Suite", substring = true)
            close()
            rule.onNodeWithTag("about-license-dialog").assertDoesNotExist()
            rule.onNodeWithTag("about-license-entry").assertIsFocused()
        }
    }
}
