/*
 * Drives the device tab of MainActivity with a StandInHub on USB, and checks each UI action in
 * three places: the hub's coil and register store, DeviceManager or TagDatabase, and the notice
 * text on screen. The rule chain stores a discovery host preference and installs the hub before
 * the activity rule launches MainActivity, so the activity can find the hub at start. Tests call
 * openTab first, which waits until the hub is the active device. Hub writes are asynchronous, so
 * every check of the store polls through waitFor. The hbfw helper builds a firmware package that
 * the firmware test serves through a content URI.
 */
package com.talvifen.hub.ui.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.talvifen.hub.MainActivity
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.FirmwarePackage
import com.talvifen.hub.core.modbus.TalvifenModbus as M
import com.talvifen.hub.standin.StandInHub
import com.talvifen.hub.standin.StandInUsb
import com.talvifen.hub.standin.StandInUsbConnection
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The device tab's jobs through MainActivity, with the stand-in hub attached over USB. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbConnection::class], qualifiers = "w1280dp-h800dp")
class DeviceTabTest {
    /**
     * Four channels give the tiles CH1 to CH4, and "HW-A" is both the hardware text the header
     * test expects and the hardware id written into the firmware package.
     */
    private val hub = StandInHub(ID, channels = 4, hardware = "HW-A")
    /**
     * Chained inside the outer rule, so MainActivity launches only after the preference is stored
     * and the hub is installed.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // Every test but the empty-state one starts with the hub plugged in.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // commit() writes synchronously, so the value is stored before base.evaluate()
                // starts the activity that reads it.
                ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("hub", Context.MODE_PRIVATE)
                    .edit().putString("discovery_host", "127.0.0.2").commit()
                // The check is a prefix match on the test method name, so any test whose name
                // starts with "emptyState" also starts with no hub.
                if (!description.methodName.startsWith("emptyState")) StandInUsb.install(hub)
                base.evaluate()
            }
        }
    }).around(rule)

    /**
     * These getters read the activity's state on every use, and the !! throws if the state is
     * still null, so tests use tags and devices only after openTab.
     */
    private val activity get() = rule.activity
    private val tags get() = activity.tagsState.value!!
    private val devices get() = activity.devicesState.value!!

    /**
     * Polls the condition and fails the test if it is still false after 15 s.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(15_000) { what() }

    /**
     * Unlike assertExists, fetchSemanticsNodes returns an empty list instead of failing, so this
     * can be polled; the text must match a node's text in full.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openTab() {
        // The tab is opened only once the hub is active; clicking earlier would show the empty
        // state instead of the hub's settings.
        waitFor { activity.activeIdState.value == ID }
        rule.onNodeWithTag("nav-device").performClick()
    }

    private fun commit(tag: String, text: String) {
        // performScrollTo brings fields below the fold into view; the replaced text is not
        // committed yet.
        rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)
        // The IME action is what commits the field, so every write in these tests starts here.
        rule.onNodeWithTag(tag).performImeAction()
    }

    @Test
    fun emptyStateRescanReportsThenFindsTheHub() {
        rule.onNodeWithTag("nav-device").performClick()
        // With no hub installed the tab opens on its empty-state text.
        rule.onNodeWithText("尚未发现设备").assertExists()
        rule.onNodeWithText("重新扫描").performClick()
        // The first rescan has nothing to find and reports that no new device was found.
        waitFor { shown("未发现新设备，请检查连接后重试。") }
        // The hub is plugged in mid-test, so the second rescan must find it and make it active.
        StandInUsb.install(hub)
        rule.onNodeWithText("重新扫描").performClick()
        waitFor { activity.activeIdState.value == ID }
        // The CH1 power tile appears once the hub's channels are loaded.
        waitFor { rule.onAllNodesWithTag("tile-CH1-power").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun headerSwitchesDevicesShowsInfoAndTheOfflineNotice() {
        openTab()
        // Firmware version and hardware id are shown as device info.
        rule.onNodeWithText("1.0.0").assertExists()
        rule.onNodeWithText("HW-A").assertExists()
        // Registering a second device straight on DeviceManager is enough to add it to the
        // header's device switcher.
        devices.registerDevice(Device(id = "TH-0002", name = "Bench B", model = "HBP_USB2_4CH"))
        waitFor { shown("$ID · 在线") }
        // The header label "id · 在线" opens the switcher, and choosing "Bench B" makes TH-0002
        // active.
        rule.onNodeWithText("$ID · 在线").performClick()
        rule.onNodeWithText("Bench B · 在线").performClick()
        waitFor { activity.activeIdState.value == "TH-0002" }
        // Taking the now active device offline brings up the offline notice.
        devices.setDeviceOnline("TH-0002", false)
        waitFor { shown("设备离线，设置暂不可写。请检查连接后重试。") }
    }

    @Test
    fun channelDefaultsReachTheHubAndAFailedWriteRollsBackWithALocalisedNotice() {
        openTab()
        rule.onNodeWithTag("tile-CH2-power").performClick()
        // Tile CH2 maps to coil index 1; channel indices are zero-based.
        waitFor { hub.store.coil(M.coilDefaultPower(1)) }
        assertTrue(tags.channels(ID)[1].defaultPowerOn)

        // Switching the toolbar language makes the later failure notice appear in English.
        rule.onNodeWithTag("toolbar-language").performClick()
        // With hub.silent set, the write that follows fails.
        hub.silent = true
        rule.onNodeWithTag("tile-CH2-data").performClick()
        // The toggle is applied locally at once, before the hub answers.
        assertTrue(tags.channels(ID)[1].defaultDataOn)
        // When the write fails the local value is rolled back.
        waitFor { !tags.channels(ID)[1].defaultDataOn }
        waitFor { shown("Write failed, state restored") }
        // The coil was never set on the hub.
        assertFalse(hub.store.coil(M.coilDefaultData(1)))
    }

    @Test
    fun nameAndAddressReachTheHubRegisters() {
        openTab()
        commit("device-name-field", "Bench")
        // The name registers are read back as ASCII, two bytes per register, and compared with the
        // committed text.
        waitFor { hub.store.asciiString(M.REG_NAME, M.NAME_REGS * 2) == "Bench" }
        assertEquals("Bench", devices.deviceById(ID)!!.name)
        waitFor { shown("已保存") }
        commit("device-address-field", "0x1FF")
        // 0x1FF is above 0xFF, so the address is rejected at once with the range notice and
        // nothing is written.
        rule.onNodeWithText("地址未保存：仅支持 0x00–0xFF 或 0–255。请改正后重试。").assertExists()
        commit("device-address-field", "0x12")
        waitFor { hub.store.asciiString(M.REG_ADDRESS, M.ADDRESS_REGS * 2) == "0x12" }
    }

    @Test
    fun wifiSettingsAreWrittenToTheHubAndConfirmed() {
        openTab()
        rule.onNodeWithTag("device-wifi-ssid").performScrollTo().performTextReplacement("lab-net")
        rule.onNodeWithTag("device-wifi-password").performScrollTo().performTextReplacement("s3cret")
        // The visibility toggle shows the password, and its label then reads "隐藏".
        rule.onNodeWithTag("device-wifi-password-visibility").performClick()
        rule.onNodeWithText("隐藏").assertExists()
        rule.onNodeWithTag("device-wifi-save").performScrollTo().performClick()
        // The SSID and the password are two writes.
        waitFor {
            // The save is confirmed only when both the SSID and the password registers hold the
            // new text.
            hub.store.asciiString(M.REG_WIFI_SSID, M.WIFI_SSID_REGS * 2) == "lab-net" &&
                hub.store.asciiString(M.REG_WIFI_PASSWORD, M.WIFI_PASSWORD_REGS * 2) == "s3cret"
        }
        waitFor { shown("WiFi 配置已读回确认") }
    }

    @Test
    fun policyTogglesReachTheHubCoilsAndAFailedWriteRollsBack() {
        openTab()
        // The three policy switches in order.
        for (tag in listOf("policy-interlock", "policy-keylock", "policy-powersave")) {
            rule.onNodeWithTag(tag).performScrollTo().performClick()
        }
        // Each switch has its own coil: COIL_INTERLOCK, +1 and +2, and all three must end up set.
        waitFor { (0..2).all { hub.store.coil(M.COIL_INTERLOCK + it) } }
        hub.silent = true
        rule.onNodeWithTag("policy-interlock").performClick()
        // Turning interlock off shows at once in DeviceManager, even with the hub silent.
        assertFalse(devices.deviceById(ID)!!.interlockEnabled)
        // The failed write restores interlock to on.
        waitFor { devices.deviceById(ID)!!.interlockEnabled }
    }

    @Test
    fun locateBlinksUntilTheTabIsLeft() {
        openTab()
        rule.onNodeWithTag("locate-button").performScrollTo().performClick()
        // Two or more locate commands show that the blink repeats instead of being sent once.
        waitFor { hub.locates >= 2 }
        rule.onNodeWithTag("nav-about").performClick()
        // Leaving the tab stops the blinking.
        waitFor { !devices.isLocateBlinking(ID) }
        val sent = hub.locates
        Thread.sleep(1_000)
        // One command already in flight is allowed, but no steady stream may continue after the
        // stop.
        assertTrue(hub.locates <= sent + 1)
    }

    @Test
    fun firmwarePickedFromADocumentUpgradesTheHub() {
        openTab()
        val uri = Uri.parse("content://downloads/fw-2.0.0.hbfw")
        // Robolectric's shadow content resolver serves the package bytes for this URI.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(hbfw("2.0.0", "HW-A", 1000)))
        rule.onNodeWithTag("firmware-button").performScrollTo().performClick()
        // The firmware button starts a document picker for a result, and the shadow records that
        // request.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picker's result is delivered by hand, carrying the registered URI, so the upgrade
        // reads the package from it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { shown("固件升级成功：版本 2.0.0") }
        // The package's version is taken up by the device after the upgrade.
        assertEquals("2.0.0", devices.deviceById(ID)!!.firmwareVersion)
    }

    @Test
    fun factoryResetAsksWithCancelFocusedThenResetsTheHub() {
        openTab()
        rule.onNodeWithTag("tile-CH1-power").performClick()
        // CH1's default power is turned on first, so the reset has a visible value to clear.
        waitFor { hub.store.coil(M.coilDefaultPower(0)) }
        rule.onNodeWithTag("factory-reset-button").performScrollTo().performClick()
        // The confirmation dialog opens with Cancel focused, not Reset.
        rule.onNodeWithText("取消").assertIsFocused()
        rule.onNodeWithText("重置").performClick()
        // The reset clears the coil set above.
        waitFor { !hub.store.coil(M.coilDefaultPower(0)) }
        waitFor { shown("设备已执行工厂复位") }
    }

    /** An HBFW v1 package: 256-byte header, then [size] image bytes. */
    private fun hbfw(version: String, hardwareId: String, size: Int): ByteArray {
        // The image bytes are index × 7, wrapped to a byte: index 40 gives 280, stored as 24.
        val image = ByteArray(size) { (it * 7).toByte() }
        // The header is little-endian, and ByteBuffer.allocate zero-fills every byte not written
        // below.
        val head = ByteBuffer.allocate(FirmwarePackage.HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        // "HBFW" at offset 0 leaves the position at 4. The absolute putInt calls do not move it:
        // format 1 at 4, image size at 8, image CRC32 at 12, and 4096 at 32.
        head.put("HBFW".toByteArray()).putInt(4, 1).putInt(8, size).putInt(12, FirmwarePackage.crc32(image)).putInt(32, 4096)
        // The version text starts at offset 16.
        head.position(16); head.put(version.toByteArray())
        // The hardware id starts at offset 36.
        head.position(36); head.put(hardwareId.toByteArray())
        // The header CRC covers bytes 0–251 and must be computed last, so that it includes every
        // field written above; it is stored at 252.
        head.putInt(252, FirmwarePackage.crc32(head.array().copyOf(252)))
        // For size 1000 the package is FirmwarePackage.HEADER_SIZE + 1000 bytes, header first.
        return head.array() + image
    }

    private companion object {
        /**
         * The hub's id, which openTab waits for as the active device.
         */
        const val ID = "TH-0001"
    }
}
