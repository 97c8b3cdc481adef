/*
 * Turns live channel measurements from the tag database into CSV lines and streams them to a
 * Writer, one recording session at a time. A session starts through startRecording, which creates
 * a uniquely named file under a directory, or through startRecordingTo, which takes a
 * caller-supplied Writer. Both go through begin, which writes the header and only then sets the
 * recording state and resets the preview, row count and file name. Each sample call writes one
 * flushed row for the device locked at begin and mirrors it into a bounded preview. stopRecording
 * closes the writer and moves the target path to the top of a five-entry recent list.
 */
package com.talvifen.hub.core.logging

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.TagDatabase
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * CSV 日志记录器：列名 / 行格式 / 文件名为纯函数；
 * 写盘经 [Writer]，同时维护预览、行数与当前文件名状态。
 */
class CsvLogRecorder(
  private val tags: TagDatabase,
  private val devices: DeviceManager,
) {
    /**
     * Mirrors the plain recording field; begin, the failure path in sample and stopRecording set
     * both together, so flow observers and synchronous callers agree.
     */
    private val _recording = MutableStateFlow(false)
    val recordingState: StateFlow<Boolean> = _recording.asStateFlow()

    // 保存目录（startRecording 成功后记住）。
    var saveDirectory: String = ""
    val recentFiles: List<String> get() = recent.toList()
    private val recent = mutableListOf<String>()

    /** 装载最近记录列表（最多 5 条）。 */
    fun loadRecent(paths: List<String>) {
        // Keeps only the first five paths and, unlike rememberRecent, does not remove duplicates.
        recent.clear(); recent.addAll(paths.take(5))
    }

    var recording: Boolean = false
        private set

    val isRecording: Boolean get() = recording

    /** 当前记录绑定的设备 id（begin 时锁定，channelCount/sample 均按它走）。 */
    var captureDeviceId: String = ""
        private set

    // 头部动态：1 个时间列 + 每通道 [电压V, 电流A, 功率W, 数据]。
    fun header(channelCount: Int): String {
        val sb = StringBuilder("时间")
        for (i in 1..channelCount) {
            // With channelCount 2 the header has 9 columns: time plus 4 per channel; a count of 0
            // or less leaves only the time column.
            sb.append(", CH${i}_电压V, CH${i}_电流A, CH${i}_功率W, CH${i}_数据")
        }
        return sb.toString()
    }

    // 单行（纯函数，便于单测）：第 1 列固定时间，其后每通道 4 列：电压/电流/功率/数据开关。
    fun row(deviceId: String, channelCount: Int, timeStamp: String): String {
        // The channel list is indexed by channel number minus one; a missing entry makes the data
        // column "关".
        val channels = tags.channels(deviceId)
        val sb = StringBuilder(timeStamp)
        for (ch in 1..channelCount) {
            val chTag = "CH$ch"
            val v = tags.measurement(deviceId, chTag, "voltage")
            val c = tags.measurement(deviceId, chTag, "current")
            // Power is derived rather than read: for example, 12.0 V × 0.5 A gives "6.000".
            // format3 uses Locale.US, so the decimal point stays "." and cannot collide with the
            // comma separator.
            val p = v * c
            val data = channels.getOrNull(ch - 1)?.dataLineOn ?: false
            sb.append(", ")
                .append(v.format3()).append(", ").append(c.format3()).append(", ").append(p.format3())
                .append(", ").append(if (data) "开" else "关")
        }
        return sb.toString()
    }

    // CSV 数值统一三位小数，非数 → "NaN"
    private fun Double.format3(): String = String.format(Locale.US, "%.3f", this)

    // 文件名（无设备前缀）：yyyy-MM-dd_HH-mm-ss
    fun fileName(now: LocalDateTime): String =
        "${now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))}.csv"

    // 同秒冲突安全：已有则追加 _1、_2…
    fun uniquePath(dir: String, now: LocalDateTime): String {
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
        var path = File(dir, "${now.format(fmt)}.csv").absolutePath
        var c = 1
        // also increments c after the candidate path is built, so the first retry is name_1.csv,
        // then name_2.csv, until no file exists.
        while (File(path).exists()) path = File(dir, "${now.format(fmt)}_$c.csv").absolutePath.also { c++ }
        return path
    }

    fun rememberRecent(path: String) {
        // A session with an empty label is never listed.
        if (path.isEmpty()) return
        // 去重 + 置顶
        recent.remove(path); recent.add(0, path)
        // Re-recording a path already in the list moves it to index 0 without growing the list;
        // otherwise the oldest entry past five is dropped.
        while (recent.size > 5) recent.removeAt(recent.lastIndex)
    }

    // 当前记录预览（内存态，最多 500 行）；begin / resetSession 时清空
    private val _previewState = MutableStateFlow<List<CsvLogRow>>(emptyList())
    val previewState: StateFlow<List<CsvLogRow>> = _previewState.asStateFlow()
    val preview: List<CsvLogRow> get() = previewRows.toList()
    private val previewRows = mutableListOf<CsvLogRow>()

    // 当前会话已写入行数：sample 写入成功后递增；begin / resetSession 归零。
    private val _writtenRows = MutableStateFlow(0)
    val writtenRows: StateFlow<Int> = _writtenRows.asStateFlow()
    // 当前写入文件名；stop / resetSession 后为空
    private val _currentFileName = MutableStateFlow("")
    val currentFileName: StateFlow<String> = _currentFileName.asStateFlow()

    // 本次记录目标（文件路径或调用方给的 label）。
    var currentPath: String = ""
        private set

    // 当前落盘写入器。begin 写表头；sample 追加；stop 关闭。
    private var writer: java.io.Writer? = null

    /**
     * Empty when the device manager reports no devices; the start methods turn that into the
     * no-device message.
     */
    fun currentDeviceId(): String = devices.devices().firstOrNull()?.id ?: ""

    fun channelCount(): Int {
        // While recording, the count follows the device locked at begin, not whichever device is
        // currently first.
        val devId = if (recording) captureDeviceId else currentDeviceId()
        return channelCountFor(devId)
    }

    /**
     * 开始记录 → 写入 CSV（UTF-8 + 表头）。返回空串=成功，否则返回用户可读失败原因。
     */
    fun startRecording(dir: String): String = startRecording(dir, currentDeviceId())

    /** [deviceId] = 记录所用设备；空 → 当前设备。 */
    fun startRecording(dir: String, deviceId: String): String {
        if (recording) return "已在记录中"
        val trimmed = dir.trim()
        if (trimmed.isEmpty()) return "请先选择保存目录"
        val root = File(trimmed)
        root.mkdirs()
        // A blank deviceId falls back to the current device; if that is also empty, the call
        // returns before any file is opened.
        val devId = deviceId.trim().ifEmpty { currentDeviceId() }
          .takeIf { it.isNotEmpty() } ?: return "无设备，无法开始记录"
        val now = LocalDateTime.now()
        val path = uniquePath(trimmed, now)
        val file = File(path)
        val w = runCatching {
            // Opening with append=false truncates; any exception from a missing directory or
            // denied access becomes null here.
            BufferedWriter(OutputStreamWriter(FileOutputStream(file, false), Charsets.UTF_8), 8192)
        }.getOrNull()
        if (w == null) return "无法创建日志文件"
        // saveDirectory is updated only when the header was written.
        return if (begin(w, path, devId, file.name)) {
            // 记住记录目录，停止记录后仍保留
            saveDirectory = trimmed
            ""
        } else {
            // The header write failed, so the just-created file is closed and deleted rather than
            // left empty.
            runCatching { w.close() }
            runCatching { file.delete() } // best-effort 清掉空壳
            "无法创建日志文件"
        }
    }

    /**
     * 不创建文件，直接把 [writer] 当落盘终点，
     * 写表头 + 清预览（与 [startRecording] 共用 [begin]）。
     */
    fun startRecordingTo(writer: java.io.Writer, label: String): String =
        startRecordingTo(writer, label, currentDeviceId())

    /** [deviceId] 同上；空 → 当前设备。 */
    fun startRecordingTo(writer: java.io.Writer, label: String, deviceId: String): String {
        if (recording) return "已在记录中"
        val devId = deviceId.trim().ifEmpty { currentDeviceId() }
          .takeIf { it.isNotEmpty() } ?: return "无设备，无法开始记录"
        // A label ending in .csv supplies the displayed file name; otherwise a date-time name is
        // generated.
        val dateTime = labelFileName(label) ?: fileName(LocalDateTime.now())
        return if (begin(writer, label, devId, dateTime)) "" else "无法创建日志文件"
    }

    /** 写表头 + 置 recording=true + 清预览/计数 + currentFileName。成功返回 true；落盘由调用方建。
     *  [label] 仅写入 currentPath（供 stop 入最近列表，路径或目录链接均可）；[dateTimeFileName] 写入 currentFileName。
     *  [devId] 记录设备 id（整段记录锁定，channelCount/row 均按它走）。 */
    private fun begin(w: java.io.Writer, label: String, devId: String, dateTimeFileName: String): Boolean {
        val n = channelCountFor(devId)
        val headerOk = runCatching {
            w.write(header(n)); w.write("\n"); w.flush()
        }.isSuccess
        // State is assigned only after the header succeeds, so a failed start leaves the previous
        // fields unchanged.
        if (!headerOk) return false
        captureDeviceId = devId
        currentPath = label
        writer = w
        recording = true
        previewRows.clear(); _previewState.value = emptyList()
        _writtenRows.value = 0
        _currentFileName.value = dateTimeFileName
        _recording.value = true
        return true
    }

    /**
     * Unknown devices and non-positive counts fall back to 4 channels, which gives a 17-column
     * header.
     */
    private fun channelCountFor(deviceId: String): Int = devices.deviceById(deviceId)?.channelCount?.takeIf { it > 0 } ?: 4

    // 从 label（文件路径或 URI）提取末段文件名（先解码 %2F / %3A，去掉查询串，取最后一段 ":xxx.csv"）；
    // 若末段非 .csv → null（调用方用日期时间兜底）。
    private fun labelFileName(label: String): String? {
        // For example, "tree/primary%3ALogs%2Frun.csv?x=1" decodes to
        // "tree/primary:Logs/run.csv?x=1", is cut to "run.csv?x=1", then to "run.csv".
        return label.replace("%2F", "/", ignoreCase = true).replace("%3A", ":", ignoreCase = true)
            .substringAfterLast('/').substringAfterLast('\\').substringBefore('?')
            .substringAfterLast(':')
            .takeIf { it.endsWith(".csv", ignoreCase = true) }
    }

    /**
     * 按 captureDeviceId 当前测量写一行 CSV 并追加预览；未记录中 no-op。
     */
    fun sample(now: LocalDateTime) {
        if (!recording) return
        val w = writer ?: return
        // Millisecond precision; row 222 strips this exact string from the line.
        val ts = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
        val n = channelCount()
        val devId = captureDeviceId
        val line = row(devId, n, ts)
        // Each line is flushed, so rows already written survive even if stopRecording is never
        // called.
        val ok = try { w.write("$line\n"); w.flush(); true } catch (e: Exception) { false }
        if (!ok) {
            // 写入失败 → 安全关写入器 + 置 recording=false
            runCatching { w.close() }; writer = null
            // After a failed write, currentPath and currentFileName keep their values and the path
            // is not added to the recent list.
            recording = false; _recording.value = false
            return
        }
        // 预览存解析后的单元格列表（去掉时间列）
        val cells = line.removePrefix(ts).removePrefix(",").trim()
            .split(",").map { it.trim() }
        // Holds one boolean per channel, read again from the tag database after the line was
        // written.
        val dataStates = tags.channels(devId).let { ch -> (1..n).map { ch.getOrNull(it - 1)?.dataLineOn == true } }
        // The index is the count before increment plus one, so the first row of a session is 1.
        previewRows.add(CsvLogRow(ts, cells, dataStates, _writtenRows.value + 1))
        // Once 501 rows are held, the oldest is dropped, keeping the preview at 500.
        if (previewRows.size > 500) previewRows.removeAt(0)
        _previewState.value = previewRows.toList()
        _writtenRows.value += 1
    }

    /** 停止记录 → 关闭写入器，返回写入目标路径；空串 = 非记录中。置 recording=false。 */
    fun stopRecording(): String {
        if (!recording) return ""
        // Errors from close are ignored; the path is still returned and remembered.
        runCatching { writer?.close() }
        writer = null
        val path = currentPath
        recording = false
        _recording.value = false
        _currentFileName.value = ""
        if (path.isNotEmpty()) rememberRecent(path)
        return path
    }

    /** 开始下一条记录前重置会话态：清预览 / 进度计数 / 当前文件名。记录中 no-op（单一活跃会话）。 */
    fun resetSession() {
        // While recording, nothing is cleared, so the active session's preview and counters stay
        // intact.
        if (recording) return
        previewRows.clear(); _previewState.value = emptyList()
        _writtenRows.value = 0
        _currentFileName.value = ""
        currentPath = ""
    }

}
