/*
 * Unit-tests DeviceWorkspaceState without UI. MutableSharedFlows stand in the place of its
 * write-failure, device-event, WiFi-result and firmware streams. attach builds a state for device
 * "A" and starts it in runTest's backgroundScope. It also collects the state's messages into texts
 * and runs pending work, so all collectors are subscribed before the first emit. Tests then emit
 * events tagged "A" or "B" and check that only the active device's events change DeviceManager,
 * TagDatabase, the state's flows or the messages. Timeouts use virtual time through runCurrent and
 * advanceTimeBy.
 */
package com.talvifen.hub.ui.device

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.transport.DeviceEvent
import com.talvifen.hub.transport.FirmwareUpgradeEvent
import com.talvifen.hub.transport.WifiSaveResult
import com.talvifen.hub.transport.WriteFailure
import com.talvifen.hub.transport.WriteFailureReason
import com.talvifen.hub.transport.WriteKind
import com.talvifen.hub.ui.DeviceFieldError
import com.talvifen.hub.ui.screens.device.DeviceWorkspaceMessage
import com.talvifen.hub.ui.screens.device.DeviceWorkspaceState
import com.talvifen.hub.ui.screens.device.FieldCommitOutcome
import com.talvifen.hub.ui.screens.device.FirmwarePhase
import com.talvifen.hub.ui.screens.device.commitAddress
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Rules of DeviceWorkspaceState: per-device filtering, rollback, WiFi save guards, firmware and reset
 * progress. Robolectric: runTest looks up Dispatchers.Main, which outside the sandbox would initialise
 * android.os.Build in the shared class loader and break every later Robolectric test in the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceWorkspaceStateTest {
    /**
     * The state and the assertions share these instances, so rollbacks are checked where the state
     * writes them.
     */
    private val devices = DeviceManager()
    private val tags = TagDatabase()
    /**
     * These flows have no replay, so an emit made before any collector subscribes is dropped. The
     * buffer of 8 lets a test emit several values in a row without suspending.
     */
    private val failures = MutableSharedFlow<WriteFailure>(extraBufferCapacity = 8)
    private val transportEvents = MutableSharedFlow<DeviceEvent>(extraBufferCapacity = 8)
    private val saves = MutableSharedFlow<WifiSaveResult>(extraBufferCapacity = 8)
    private val firmware = MutableSharedFlow<FirmwareUpgradeEvent>(extraBufferCapacity = 8)
    /**
     * Holds the Chinese text of Text messages. Any other message is stored as its toString(), so
     * write failures are counted by their "WriteFailureMessage" prefix.
     */
    private val texts = mutableListOf<String>()

    init {
        for (id in listOf("A", "B")) {
            // Two devices with one channel each, so every test has an active device "A" and an
            // inactive "B" with the same channel id.
            devices.registerDevice(Device(id, isCdc = id == "A"))
            tags.setChannels(id, listOf(Channel("CH1")))
        }
    }

    private fun TestScope.attach(
        saveWifi: (suspend (String, String, String, Boolean) -> Unit)? = null,
        started: MutableList<String> = mutableListOf(),
        cancelled: MutableList<String> = mutableListOf(),
    ): DeviceWorkspaceState {
        // The firmware callbacks only record what they receive, as "id uri" on start and as the id
        // on cancel.
        val state = DeviceWorkspaceState(
            devices, tags, "A", transportEvents, failures, null, saves, firmware,
            onSaveWifi = saveWifi, onStartFirmware = { id, uri -> started += "$id $uri" }, onCancelFirmware = { cancelled += it },
        )
        // backgroundScope is cancelled when the test ends, so the state's long-running collectors
        // do not keep runTest waiting.
        state.attach(backgroundScope)
        backgroundScope.launch { state.events.collect { texts += (it.message as? DeviceWorkspaceMessage.Text)?.zh ?: it.message.toString() } }
        // Subscribes every collector now, because an emit made before that would be lost.
        runCurrent()
        return state
    }

    @Test
    fun writeFailuresRollBackOnlyTheActiveDevice() = runTest {
        val state = attach()
        // Two local changes on "A": one channel default and one device setting.
        state.setChannelDefaultPower("CH1", true)
        state.setInterlock(true)
        failures.emit(WriteFailure("B", "CH1", WriteKind.DefaultPower, true, WriteFailureReason.Timeout))
        // Failures for "B" must leave "A"'s values and the message list untouched, even though the
        // channel id matches.
        failures.emit(WriteFailure("B", null, WriteKind.Settings, true, WriteFailureReason.Timeout))
        runCurrent()
        assertTrue(tags.channels("A")[0].defaultPowerOn)
        assertTrue(devices.deviceById("A")!!.interlockEnabled)
        assertTrue(texts.isEmpty())

        // A channel failure rolls back that channel's default, and a Settings failure with no
        // channel rolls back the device setting.
        failures.emit(WriteFailure("A", "CH1", WriteKind.DefaultPower, true, WriteFailureReason.Timeout))
        failures.emit(WriteFailure("A", null, WriteKind.Settings, true, WriteFailureReason.NoSession))
        runCurrent()
        assertFalse(tags.channels("A")[0].defaultPowerOn)
        // The rollback reaches both TagDatabase and the state's own channels flow.
        assertFalse(state.channels.value[0].defaultPowerOn)
        assertFalse(devices.deviceById("A")!!.interlockEnabled)
        // Each failure on the active device gives one message, whatever its reason.
        assertEquals(2, texts.count { it.startsWith("WriteFailureMessage") })
    }

    @Test
    fun offlineChannelAndDeviceRefuseWrites() = runTest {
        val state = attach()
        // An offline channel refuses its channel write, and an offline device refuses device
        // settings; neither value changes.
        tags.setChannelOnline("A", "CH1", false)
        state.setChannelDefaultData("CH1", true)
        devices.setDeviceOnline("A", false)
        state.setKeyLock(true)
        runCurrent()
        assertFalse(tags.channels("A")[0].defaultDataOn)
        assertFalse(devices.deviceById("A")!!.keyLockEnabled)
        // Messages come in the order the writes were refused.
        assertEquals(listOf("通道离线，暂不可修改", "设备离线，写入失败"), texts)
    }

    @Test
    fun wifiSaveGuardsAndAFailingSaveKeepsTheWorkspaceRunning() = runTest {
        val calls = mutableListOf<String>()
        // The callback records its arguments and then throws.
        val state = attach(saveWifi = { id, ssid, _, write -> calls += "$id $ssid $write"; error("link lost") })
        // An empty SSID and password with write false is refused before the callback runs.
        state.saveWifi("", "", false)
        state.saveWifi("lab", "secret", true)
        runCurrent()
        // Only the second save reached the callback.
        assertEquals(listOf("A lab true"), calls)
        // The thrown error becomes the failure message instead of ending the state.
        assertEquals(listOf("请先读取或填写 WiFi 配置", "WiFi 保存失败"), texts)
        // The saving flag is cleared after the failure.
        assertFalse(state.wifiSaving.value)

        // run() survived the failure: its collectors still take results, for the active device only.
        saves.emit(WifiSaveResult("B", true))
        saves.emit(WifiSaveResult("A", false, "busy"))
        saves.emit(WifiSaveResult("A", true))
        runCurrent()
        // drop(2) skips the two messages from the save calls above.
        assertEquals(listOf("WiFi 保存失败：busy", "WiFi 配置已读回确认"), texts.drop(2))

        // This state is never attached, and its saveWifi does not reach its onSaveWifi: calls
        // keeps its single entry.
        val other = DeviceWorkspaceState(devices, tags, "B", onSaveWifi = { _, _, _, _ -> calls += "B" })
        other.saveWifi("lab", "x", true)
        assertEquals(1, calls.size)
    }

    @Test
    fun firmwareStateFollowsTheActiveDevice() = runTest {
        val started = mutableListOf<String>()
        val cancelled = mutableListOf<String>()
        val state = attach(started = started, cancelled = cancelled)
        // With no upgrade running, cancelling does not call onCancelFirmware.
        state.cancelFirmwareUpgrade()
        // The upgrade starts for the active device, with the URI passed through.
        state.startFirmwareUpgrade("content://fw.bin")
        assertEquals(listOf("A content://fw.bin"), started)
        firmware.emit(FirmwareUpgradeEvent.Progress("B", 90, 100))
        // "B"'s 90 % is ignored; "A"'s 50 of 100 gives percent 50.
        firmware.emit(FirmwareUpgradeEvent.Progress("A", 50, 100))
        runCurrent()
        assertEquals(50, state.firmware.value!!.percent)
        state.cancelFirmwareUpgrade()
        assertEquals(listOf("A"), cancelled)

        // A confirmation with an empty device version shows the version as unknown, next to the
        // expected 2.0.0.
        firmware.emit(FirmwareUpgradeEvent.Confirmed("A", false, "", "2.0.0"))
        runCurrent()
        assertEquals(FirmwarePhase.Confirmed, state.firmware.value!!.phase)
        assertTrue(state.firmware.value!!.message.contains("设备版本 未知，期望 2.0.0"))
        // A Finished event after Confirmed does not change the phase.
        firmware.emit(FirmwareUpgradeEvent.Finished("A", false))
        runCurrent()
        assertEquals(FirmwarePhase.Confirmed, state.firmware.value!!.phase)
        // Cancelling once the upgrade is confirmed does not call onCancelFirmware again.
        state.cancelFirmwareUpgrade()
        assertEquals(1, cancelled.size)
        // Just over 4 s of virtual time later, the firmware state is cleared.
        advanceTimeBy(4_001)
        assertNull(state.firmware.value)
    }

    @Test
    fun factoryResetProgressEndsOnTheActiveDevicesEventOrTimeout() = runTest {
        val state = attach()
        state.beginFactoryReset()
        // The same event from "B" does not end the active device's reset progress.
        transportEvents.emit(DeviceEvent("B", 4, 0))
        runCurrent()
        assertTrue(state.progress.value != null)
        // The event from "A" ends it at once.
        transportEvents.emit(DeviceEvent("A", 4, 0))
        runCurrent()
        assertNull(state.progress.value)

        state.beginFactoryReset()
        advanceTimeBy(3_000)
        // A second begin restarts the wait: 4,500 ms after the first begin but 1,500 ms after this
        // one, progress still shows.
        state.beginFactoryReset()
        advanceTimeBy(1_500)
        assertTrue(state.progress.value != null)
        advanceTimeBy(3_000)
        // 3,000 ms later, 4,500 ms after the second begin, the timeout has ended it.
        assertNull(state.progress.value)
    }

    @Test
    fun addressCommitValidatesThenWritesTheDevice() = runTest {
        val state = attach()
        // Both 0x1FF and 256 are above the 0–255 range.
        assertEquals(FieldCommitOutcome.Rejected(DeviceFieldError.InvalidAddress), commitAddress(devices, "A", state, "0x1FF"))
        assertEquals(FieldCommitOutcome.Rejected(DeviceFieldError.InvalidAddress), commitAddress(devices, "A", state, "256"))
        // Surrounding spaces are trimmed, and the lower-case text is kept as typed in
        // DeviceManager and in the state's device.
        assertEquals(FieldCommitOutcome.Applied("0x1f"), commitAddress(devices, "A", state, " 0x1f "))
        assertEquals("0x1f", devices.deviceById("A")!!.address)
        assertEquals("0x1f", state.device.value!!.address)
        // Committing the stored value again writes nothing.
        assertEquals(FieldCommitOutcome.Unchanged, commitAddress(devices, "A", state, "0x1f"))
        devices.setDeviceOnline("A", false)
        // An offline device refuses even a valid address.
        assertEquals(FieldCommitOutcome.Rejected(DeviceFieldError.Offline), commitAddress(devices, "A", state, "12"))
    }
}
