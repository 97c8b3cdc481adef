/*
 * Drives the Log tab of the launched MainActivity on a 600 by 1000 dp screen, with a four-channel
 * hub set up over USB before launch. Tests check the UI through tags and texts. They also reach
 * into the activity's state holders (activeIdState, logStateState, recorderState) to wait on
 * recording, and into its prefs to see what was stored. Recording writes CSV files under
 * filesDir/logs, which the tests read back. They also check the view and folder intents, whose
 * content URIs point at those files.
 */
package com.talvifen.hub.ui.screens.log

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.talvifen.hub.MainActivity
import com.talvifen.hub.standin.StandInHub
import com.talvifen.hub.standin.StandInUsb
import com.talvifen.hub.standin.StandInUsbConnection
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Log tab (日志) of MainActivity as it starts, with the stand-in hub attached over USB. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbConnection::class], qualifiers = "w600dp-h1000dp")
class LogTabTest {
    /**
     * A hub with four channels; recorder.header(4) below matches this count.
     */
    private val hub = StandInHub("TH-0001", channels = 4)
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInUsb.beforeStart(hub)).around(rule)

    /**
     * The getter looks the activity up from the rule at each use, rather than when the test
     * instance is built.
     */
    private val activity get() = rule.activity

    /**
     * Polls a condition for up to 15 s.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(15_000) { what() }

    @Test
    fun settingsCheckTheIntervalAndStoreIt() {
        rule.onNodeWithTag("nav-log").performClick()
        rule.onNodeWithTag("log-settings-button").performClick()
        // Before a folder is picked, the settings show filesDir/logs.
        rule.onNodeWithTag("log-settings-folder").assertTextContains(File(activity.filesDir, "logs").path)
        // 50 ms is below the accepted 100–60,000 ms, so Save shows the error and keeps the dialog
        // open; the 200 preset then saves and closes it.
        rule.onNodeWithTag("log-interval-input").performTextReplacement("50")
        rule.onNodeWithTag("log-settings-save").performClick()
        rule.onNodeWithTag("log-settings-error").assertTextContains("100–60,000 ms", substring = true)
        rule.onNodeWithTag("log-interval-preset-200").performClick()
        rule.onNodeWithTag("log-settings-save").performClick()
        rule.onNodeWithTag("log-settings-dialog").assertDoesNotExist()
        // The interval is stored as a string under KEY_INTERVAL_MS.
        assertEquals("200", activity.prefs.getString(LogWorkspaceState.KEY_INTERVAL_MS, null))
        rule.onNodeWithText("间隔 200 ms").assertExists()
        // Choosing a folder opens the document tree picker; the picked tree is stored and shown.
        rule.onNodeWithTag("log-settings-button").performClick()
        rule.onNodeWithTag("log-select-folder").performClick()
        // Robolectric records the picker request; receiveResult then answers it with a tree Uri,
        // as if a folder had been chosen.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val tree = "content://com.android.externalstorage.documents/tree/primary%3ALogs"
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(tree)))
        rule.onNodeWithTag("log-settings-folder").assertTextContains(tree)
        assertEquals(tree, activity.prefs.getString(LogWorkspaceState.KEY_TREE_URI, null))
    }

    @Test
    fun stripStartsAndToolbarStopsACsvOfTheHubsValues() {
        // The test waits for an active hub id so that recording has a device. The 100 ms interval
        // is set on the state directly so rows arrive quickly.
        rule.waitUntil(15_000) { activity.activeIdState.value != null }
        activity.logStateState.value!!.saveSettings("100")
        val recorder = activity.recorderState.value!!
        rule.onNodeWithTag("nav-log").performClick()
        rule.onNodeWithText("将写入：${File(activity.filesDir, "logs").path}").assertExists()
        rule.onNodeWithTag("log-start-stop").performClick()
        // At 100 ms per row, 15 rows take at least 1.5 s.
        waitFor { recorder.writtenRows.value >= 15 }
        // Recording is stopped from the toolbar after being started from the strip, so both
        // controls must act on the same recorder.
        rule.onNodeWithTag("toolbar-record").performClick()
        waitFor { !recorder.recordingState.value }
        val rows = recorder.writtenRows.value
        val file = File(activity.logStateState.value!!.lastSaved.value!!.path)
        assertEquals(File(activity.filesDir, "logs"), file.parentFile)
        // The file is named by date and time and sits directly in filesDir/logs.
        assertTrue(file.name, Regex("""\d{4}-\d\d-\d\d_\d\d-\d\d-\d\d\.csv""").matches(file.name))
        val lines = file.readLines()
        assertEquals(recorder.header(4), lines[0])
        // The file holds the header line plus one line per written row.
        assertEquals(rows + 1, lines.size)
        // Cells are split on comma plus space. In the first data row, cells[1] must lie between
        // 4.8 and 5.2 and cells[4] must hold the off text.
        val cells = lines[1].split(", ")
        assertEquals(17, cells.size)
        assertTrue(cells[1], cells[1].toDouble() in 4.8..5.2)
        assertEquals("关", cells[4])
        rule.onNodeWithText("已写 $rows 条").assertExists()
        // The preview followed the new rows to the bottom.
        rule.onNodeWithText("#$rows ", substring = true).assertIsDisplayed()
        rule.onNodeWithText("#1 ", substring = true).assertIsNotDisplayed()
        // The finished file also becomes the stored recent entry.
        assertEquals(file.path, activity.prefs.getString(LogWorkspaceState.KEY_RECENT, null))
    }

    @Test
    fun theCapturedHubGoingSilentStopsRecordingWithFeedback() {
        rule.waitUntil(15_000) { activity.activeIdState.value != null }
        val recorder = activity.recorderState.value!!
        rule.onNodeWithTag("nav-log").performClick()
        rule.onNodeWithTag("log-start-stop").performClick()
        waitFor { recorder.recordingState.value }
        // silent stops the hub from answering. The 40 s wait is longer than elsewhere because the
        // stop depends on the app noticing that the hub has gone quiet.
        hub.silent = true
        rule.waitUntil(40_000) { !recorder.recordingState.value }
        rule.onNodeWithText("设备已断开，记录已停止").assertExists()
        val path = activity.logStateState.value!!.lastSaved.value!!.path
        // Even a recording ended by disconnection is saved, shown as the first recent chip and
        // stored in prefs.
        rule.onNodeWithTag("log-recent-chip-0").assertExists()
        assertEquals(path, activity.prefs.getString(LogWorkspaceState.KEY_RECENT, null))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recentEntryOpensTheFileAndItsFolderAndLongPressCopiesThePath() {
        rule.waitUntil(15_000) { activity.activeIdState.value != null }
        val state = activity.logStateState.value!!
        val recorder = activity.recorderState.value!!
        // Recording is started and stopped on the state through runOnIdle, bypassing the UI, so
        // the test gets a saved file quickly.
        rule.runOnIdle { state.saveSettings("100"); state.start() }
        waitFor { recorder.writtenRows.value >= 1 }
        rule.runOnIdle { state.stop() }
        val path = state.recent.value.first()
        // The saved text is built from the row count recorded in lastSaved.
        val saved = "已保存 ${state.lastSaved.value!!.rows} 条"
        rule.onNodeWithTag("nav-log").performClick()
        rule.onNodeWithTag("log-recent-chip-0").performClick()
        // The "saved" toast lies over the recent strip's buttons (a Surface takes the touches)
        // until it goes after toastDurationMs.
        rule.onAllNodesWithText(saved).assertCountEquals(2)
        // After 3 s of main-clock time only the copy in the recent strip remains, so its buttons
        // can be tapped.
        rule.mainClock.advanceTimeBy(3_000)
        rule.onAllNodesWithText(saved).assertCountEquals(1)
        rule.onNodeWithTag("log-recent-chip-0").assertIsSelected()
        rule.onNodeWithTag("log-open-file").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/csv", view.type)
        // The file is offered as a content URI under files/logs, typed text/csv, not as a file
        // path.
        assertEquals("content://com.talvifen.hub.fileprovider/files/logs/${File(path).name}", view.data.toString())
        rule.onNodeWithTag("log-open-dir-recent").performClick()
        val folder = shadowOf(activity).nextStartedActivity
        assertEquals("resource/folder", folder.type)
        // The folder is opened with the resource/folder type and the logs directory's content URI.
        assertEquals("content://com.talvifen.hub.fileprovider/files/logs", folder.data.toString())
        // A tap selects a row (its highlight), a second tap clears it.
        val row = rule.onNode(hasClickAction() and hasText("#1 ", substring = true))
        // Redraws the whole window and reads the pixel 2 px inside the row's top-left corner.
        // Comparing that pixel before and after the taps shows the highlight without knowing its
        // colour.
        fun shade(): Int {
            val bounds = row.fetchSemanticsNode().boundsInWindow
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            rule.runOnUiThread { view.draw(Canvas(bitmap)) }
            return bitmap.getPixel(bounds.left.toInt() + 2, bounds.top.toInt() + 2)
        }
        val plain = shade()
        row.performClick()
        assertNotEquals(plain, shade())
        row.performClick()
        assertEquals(plain, shade())
        // A long press on the recent chip copies the file path to the clipboard.
        rule.onNodeWithTag("log-recent-chip-0").performTouchInput { longClick() }
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(path, clip.getItemAt(0).text.toString())
    }
}
