/*
 * Checks how CsvLogRecorder names files and formats rows. Names come from the local date and time
 * to the second, and a name already taken gets _1, _2 and so on. Recording needs a registered
 * device, and the header has four columns per channel. Each sampled row reads measurements and
 * data lines from TagDatabase for the capture device.
 */
package com.talvifen.hub.core.logging

import com.talvifen.hub.core.Channel
import com.talvifen.hub.core.Device
import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.Measurement
import com.talvifen.hub.core.TagDatabase
import java.io.File
import java.io.StringWriter
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CsvLogRecorderTest {
    @get:Rule val tmp = TemporaryFolder()
    private val tags = TagDatabase()
    private val devices = DeviceManager()
    private val rec = CsvLogRecorder(tags, devices)
    /**
     * The 678 ms part appears in row timestamps but not in file names.
     */
    private val now = LocalDateTime.of(2025, 3, 3, 8, 4, 5, 678_000_000)

    @Test fun fileNamesAreDateTimeAndSameSecondGetsSuffix() {
        assertEquals("2025-03-03_08-04-05.csv", rec.fileName(now))
        val dir = tmp.root.path
        File(dir, "2025-03-03_08-04-05.csv").writeText("")
        File(dir, "2025-03-03_08-04-05_1.csv").writeText("")
        // The base name and _1 both exist, so the next free name is _2.
        assertEquals(File(dir, "2025-03-03_08-04-05_2.csv").absolutePath, rec.uniquePath(dir, now))
        // A started recording writes the header into a new dated file in the chosen directory.
        assertEquals("无设备，无法开始记录", rec.startRecording(dir))
        devices.registerDevice(Device("d", channelCount = 1))
        assertEquals("", rec.startRecording(dir))
        // stopRecording returns the file's path, which is also listed in recentFiles.
        val f = File(rec.stopRecording())
        assertEquals(listOf(f.path), rec.recentFiles)
        // The name is matched by pattern because it comes from the current time, not from now.
        assertTrue(f.name.matches(Regex("""\d{4}-\d\d-\d\d_\d\d-\d\d-\d\d(_\d+)?\.csv""")))
        // A device with one channel gives one group of four columns after the time column.
        assertEquals("时间, CH1_电压V, CH1_电流A, CH1_功率W, CH1_数据\n", f.readText())
    }

    @Test fun rowsFollowCaptureDeviceMeasurementsAndDataLines() {
        // "other" is registered first, but the capture device "d" is passed explicitly, so the
        // columns follow its two channels.
        devices.registerDevice(Device("other", channelCount = 3))
        devices.registerDevice(Device("d", channelCount = 2))
        tags.setChannels("d", listOf(Channel("CH1", powerOn = true), Channel("CH2")))
        tags.setDataLine("d", "CH1", true)
        tags.setMeasurement("d", "CH1", Measurement(voltage = 5.0, current = 0.5))
        val out = StringWriter()
        // The shown file name is taken from the last decoded path segment of the URI, "run.csv",
        // without the query.
        assertEquals("", rec.startRecordingTo(out, "content://docs/tree/primary%3Alogs%2Frun.csv?x=1", "d"))
        assertEquals("run.csv", rec.currentFileName.value)
        rec.sample(now)
        assertEquals(
            "时间, CH1_电压V, CH1_电流A, CH1_功率W, CH1_数据, CH2_电压V, CH2_电流A, CH2_功率W, CH2_数据\n" +
                "2025-03-03 08:04:05.678, 5.000, 0.500, 2.500, 开, 0.000, 0.000, 0.000, 关\n", out.toString())
        val row = rec.preview.single()
        assertEquals(listOf("5.000", "0.500", "2.500", "开", "0.000", "0.000", "0.000", "关"), row.cells)
        // Preview cells omit the time column, and dataStates gives each channel's data line as a
        // boolean.
        assertEquals(listOf(true, false), row.dataStates)
    }
}
