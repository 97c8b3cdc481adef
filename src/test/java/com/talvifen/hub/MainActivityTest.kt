/*
 * Drives MainActivity under Robolectric with a StandInHub presented over USB, and checks that
 * toolbar actions reach the hub registers, the CSV recorder, the TCP server and the device list.
 * The RuleChain puts the hub in place before the Compose rule launches the activity, so every test
 * sees it from the start. Most tests first call attached(), which polls until the activity has
 * chosen a device. Assertions read the activity's state holders and the hub's register store as
 * well as the screen, and each waitFor poll is bounded at ten seconds.
 */
package com.talvifen.hub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.modbus.TalvifenModbus
import com.talvifen.hub.standin.StandInHub
import com.talvifen.hub.standin.StandInUsb
import com.talvifen.hub.standin.StandInUsbConnection
import com.talvifen.hub.transport.TcpFraming
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app as it starts: MainActivity with the stand-in hub attached over USB, discovery kept on
 * the loopback address. The first test is also the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbConnection::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Serial HUB_SERIAL and four channels; tests read this hub's register store and toggle its
     * silent flag.
     */
    val hub = StandInHub(HUB_SERIAL, channels = 4)
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * StandInUsb.beforeStart(hub) is the outer rule, so the hub is installed before the inner
     * Compose rule starts MainActivity.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInUsb.beforeStart(hub)).around(rule)

    private val activity get() = rule.activity

    /**
     * waitUntil re-evaluates the predicate and throws after 10 000 ms, so a condition that never
     * comes true fails the test instead of hanging it.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }

    /**
     * activeIdState stays null until the activity has picked a device, so most tests must call
     * this before touching the toolbar.
     */
    private fun attached() = waitFor { activity.activeIdState.value != null }

    @Test
    fun startsWithTheHubAttached() {
        attached()
        val id = activity.activeIdState.value!!
        val device = activity.devicesState.value!!.deviceById(id)!!
        // The hub came over USB, so its device is CDC, and it has the four channels StandInHub was
        // built with.
        assertTrue(device.isCdc)
        assertEquals(4, activity.tagsState.value!!.channels(id).size)
        rule.onNodeWithTag("toolbar-device").assertExists()
        rule.onNodeWithText(device.displayName(), substring = true).assertExists()

        // What a person would see: the texts on screen and a picture of it.
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
                .filter { it.isNotBlank() }.toList()
        }
        // The tree is walked level by level: generateSequence yields each generation of children
        // until one is empty. The levels are then flattened, and each node's Text entries are
        // joined with spaces.
        println("Screen texts:\n" + texts.joinToString("\n") { "  $it" })
        val png = File("target/screen.png")
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. Drawing runs on the UI thread, and
        // NATIVE graphics mode makes the pixels real.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    @Test
    fun sampleRateReachesTheHubRegister() {
        attached()
        rule.onNodeWithTag("toolbar-sampling").performClick()
        rule.onNodeWithText("100 Hz").performClick()
        // The menu choice must travel all the way to the hub, so the wait is on the hub's
        // sample-rate register reading 100, not on the UI.
        waitFor { hub.store.reg(TalvifenModbus.REG_SAMPLE_RATE) == 100 }
        assertEquals(100, activity.sampleRateState.value)
    }

    @Test
    fun recordStartsAndStopsACsv() {
        attached()
        val recorder = activity.recorderState.value!!
        rule.onNodeWithTag("toolbar-record").performClick()
        // The wait needs both the recording flag and at least one written row, so the file holds a
        // data line after the header.
        waitFor { recorder.recordingState.value && recorder.writtenRows.value > 0 }
        val file = File(recorder.saveDirectory, recorder.currentFileName.value)
        assertTrue(file.name.endsWith(".csv"))
        rule.onNodeWithTag("toolbar-record").performClick()
        waitFor { !recorder.recordingState.value }
        val lines = file.readLines()
        assertTrue(lines[0].startsWith("时间"))
        // CH1's voltage as the hub reads it (5 V ± 0.1 V)
        val ch1 = lines[1].split(", ")[1]
        // The field is the second comma-space field of the first data row. The range 4.8–5.2 is
        // twice as wide as the ±0.1 V noted above.
        assertTrue(ch1, ch1.toDouble() in 4.8..5.2)
    }

    @Test
    fun tcpServerTurnsOnOffAndOnAgain() {
        attached()
        // Each plain click on toolbar-tcp toggles listening: on, off, then on again.
        val server = activity.tcpServer!!
        rule.onNodeWithTag("toolbar-tcp").performClick()
        waitFor { server.isListening }
        rule.onNodeWithTag("toolbar-tcp").performClick()
        waitFor { !server.isListening }
        rule.onNodeWithTag("toolbar-tcp").performClick()
        waitFor { server.isListening }
        // After a restart the server still takes a hub: one found on the loopback network connects and comes online.
        StandInHub("TH-0002").use { net ->
            net.listenUdp("127.0.0.2", 5001)
            // scan() triggers discovery. TH-0002 answers over UDP on port 5001 of a loopback
            // address and must end up online.
            activity.devicesState.value!!.scan()
            waitFor { activity.devicesState.value!!.deviceById("TH-0002")?.online == true }
        }
        // The fourth click leaves the server toggled off at the end of the test.
        rule.onNodeWithTag("toolbar-tcp").performClick()
    }

    @Test
    fun longPressOpensTheTcpPanelAndFramingIsStoredAndApplied() {
        attached()
        // A long press, not a click, opens the network panel.
        rule.onNodeWithTag("toolbar-tcp").performTouchInput { longClick() }
        rule.onNodeWithTag("tcp-network-panel").assertExists()
        rule.onNodeWithTag("framing-mbap").performClick()
        // waitForIdle lets the click's effects settle. The choice is then stored under tcp_framing
        // as "mbap", applied to the live server, and the panel closes.
        rule.waitForIdle()
        assertEquals("mbap", activity.prefs.getString("tcp_framing", null))
        assertEquals(TcpFraming.Mbap, activity.tcpServer!!.framing)
        rule.onNodeWithTag("tcp-network-panel").assertDoesNotExist()
    }

    @Test
    fun languageToggleSwitchesTheTexts() {
        // There is no attached() here because the language toggle does not need a device. The
        // overview title appears on two nodes in either language.
        rule.onAllNodesWithText("运行总览").assertCountEquals(2)
        rule.onNodeWithTag("toolbar-language").performClick()
        rule.onAllNodesWithText("Run Overview").assertCountEquals(2)
        rule.onAllNodesWithText("运行总览").assertCountEquals(0)
    }

    @Test
    fun devicePickerSwitchesTheActiveDevice() {
        attached()
        val devices = activity.devicesState.value!!
        // The device is registered straight into the device manager, and the picker then lists it
        // by its name.
        devices.registerDevice(Device(id = "TH-0002", name = "Bench B", model = "HBP_USB2_4CH"))
        rule.onNodeWithTag("toolbar-device").performClick()
        rule.onNodeWithText("Bench B").performClick()
        waitFor { activity.activeIdState.value == "TH-0002" }
    }

    @Test
    fun aStalledHubIsAttachedAgainOnceItAnswers() {
        attached()
        val id = activity.activeIdState.value!!
        val device = { activity.devicesState.value!!.deviceById(id)!! }
        // transportFault holds the stall message while the hub is not answering and returns to
        // null once it answers again.
        val fault = activity.deviceTransport!!.transportFault
        // A silent hub stops answering, so the device must go offline and a fault must appear.
        hub.silent = true
        waitFor { !device().online && fault.value != null }
        assertEquals("串口无响应（可能被系统卡住），恢复后会自动重连", fault.value)
        hub.silent = false
        // The rescan loop waits on the main looper, whose clock moves only when the test moves it.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); device().online && fault.value == null }
        // Recovery is proven by data flowing again: CH1's raw sample count must grow by more than
        // 5 past its value at this point.
        val buffer = activity.bufferState.value!!
        val count = buffer.rawCount(id, "CH1")
        waitFor { buffer.rawCount(id, "CH1") > count + 5 }
    }

    @Test
    fun bottomNavSwitchesTabsAndBackReturnsToConsole() {
        // The app starts on the console, where device-status is shown. Back from the about tab
        // returns there without finishing the activity.
        rule.onNodeWithTag("nav-about").performClick()
        rule.onNodeWithText("关于本机").assertExists()
        rule.onNodeWithTag("device-status").assertDoesNotExist()
        Espresso.pressBack()
        rule.onNodeWithText("关于本机").assertDoesNotExist()
        rule.onNodeWithTag("device-status").assertExists()
        assertFalse(activity.isFinishing)
    }

    private companion object {
        const val HUB_SERIAL = "TH-0001"
    }
}
