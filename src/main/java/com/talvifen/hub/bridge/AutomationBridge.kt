/*
 * Connects the WebView's JavaScript side to the automation executor and the device tag data, and
 * returns almost every answer as a JSON string. Run-control calls check the executor's state
 * string first, then parse and validate the flow JSON before handing it to the Executor. Feedback
 * is pushed asynchronously through output. Flows are saved as JSON files under flowsDir, either as
 * a single current.json or as named files listed in index.json. Reports are exported into
 * reportsDir. Report history lives in a companion map that every bridge shares and that is keyed
 * by executor. Chinese event and validation text is translated whenever the language is "en".
 */
package com.talvifen.hub.bridge

import com.talvifen.hub.core.DeviceManager
import com.talvifen.hub.core.Persistence
import com.talvifen.hub.core.TagDatabase
import com.talvifen.hub.core.automation.Automation
import com.talvifen.hub.core.automation.CheckResult
import com.talvifen.hub.core.automation.Executor
import com.talvifen.hub.core.automation.RunReport
import com.talvifen.hub.core.automation.UsbMatcher
import java.io.File
import java.time.Clock
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * WebView JS ⇄ Kotlin 的自动化编程桥：
 *  - 流程校验与运行控制：[checkFlow]/[runFlow]/[runFlowStep]/[pauseFlow]/[resumeFlow]/
 *    [stepFlow]/[stopFlow]/[safetyPowerOff]，执行器状态由 [getRunState]/[getVerdict]/
 *    [currentEvents]/[lastReport] 拉取；
 *  - 编排存取：[saveFlow]/[loadFlow]，命名编排 [saveFlowNamed]/[listFlows]/[loadFlowByName]；
 *  - 设备与通道数据源：[listDevices]/[listChannels]/[getMeasurement]；
 *  - 运行报告：[history]/[historyJson]/[reportJson]/[exportReport]；
 *  - 语言：[setLanguage]，运行事件/校验提示按当下语言本地化。
 *
 * [history] 为每个执行器最近 8 次运行报告，[recordReport] 滚动记录。
 */
class AutomationBridge(
    private val tags: TagDatabase,
    private val devices: DeviceManager,
    val executor: Executor,
    private val flowsDir: File,
    private val reportsDir: File,
    private val clock: Clock = Clock.systemDefaultZone(),
) {
    /**
     * No replay is configured, so only collectors that are active at emit time receive a message.
     * tryEmit succeeds without suspending as long as the 64-slot buffer has room.
     */
    private val _output = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val output: SharedFlow<String> = _output.asSharedFlow()

    /** 通道状态变化（设备 ID, 通道 ID）。 */
    val channelChanged: SharedFlow<Pair<String, String>> = tags.tagChanged

    /**
     * Starts as "zh" and only ever holds "zh" or "en". languageChanged is the same state viewed as
     * a SharedFlow, so new collectors get the current value first and repeated equal values are
     * not re-emitted.
     */
    private val _language = MutableStateFlow("zh")
    val language: StateFlow<String> = _language.asStateFlow()
    val languageChanged: SharedFlow<String> = _language.asSharedFlow()

    /** 当前选中设备 ID，USB/通道状态积木求值时使用。 */
    @Volatile
    private var activeDeviceId: String = ""

    /**
     * Any value other than exactly "en" falls back to "zh". For example, "EN" or "en-US" both
     * become "zh".
     */
    fun setLanguage(lang: String) {
        _language.value = if (lang == "en") "en" else "zh"
    }

    /** 解析流程 JSON，无法解析为对象时返回 null。 */
    private fun parseFlow(json: String): JsonObject? = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull()

    /**
     * The default lang is read at call time, so each result uses the language that is current when
     * it is built.
     */
    private fun checkResultJson(
        r: CheckResult,
        lang: String = language.value,
    ): String =
        buildJsonObject {
            // The result always has the same three fields, valid, errors and blockCount, whether
            // the check came from the parser or from Automation.checkProgram.
            put("valid", r.valid)
            putJsonArray("errors") { r.errors.forEach { add(localizeValidationError(it, lang)) } }
            put("blockCount", r.blockCount)
        }.toString()

    /** 静态校验流程并返回 JSON 结果。errors 按当下语言本地化，流程无法解析时同样返回 JSON
     *  结果。 */
    fun checkFlow(json: String): String {
        // Language is read once so that the error text and the rest of this answer stay consistent
        // if setLanguage runs concurrently.
        val lang = language.value
        // Unparseable input is turned into CheckResult(false, [message], 0), so JS receives the
        // same JSON shape instead of an exception.
        val program =
            parseFlow(json)
                ?: return checkResultJson(CheckResult(false, listOf(localizeMessage("流程 JSON 解析失败", lang)), 0), lang)
        return checkResultJson(Automation.checkProgram(program), lang)
    }

    /** 返回已连接设备清单 JSON。 */
    fun listDevices(): String =
        buildJsonArray {
            // One object per device, in the order devices() returns them. Both capability flags
            // are included so the UI can enable or disable measurement and data-line blocks.
            for (device in devices.devices()) {
                add(
                    buildJsonObject {
                        put("id", device.id)
                        put("name", device.name)
                        put("model", device.model)
                        put("channelCount", device.channelCount)
                        put("supportsMeasurement", device.supportsMeasurement)
                        put("supportsDataLine", device.supportsDataLine)
                    },
                )
            }
        }.toString()

    /** 取指定设备的通道清单 JSON。顺序与 [TagDatabase.channels] 一致。 */
    fun listChannels(deviceId: String): String =
        buildJsonArray {
            // Unknown device IDs produce whatever tags.channels returns. If that is an empty list,
            // the result is "[]".
            for (channel in tags.channels(deviceId)) {
                add(
                    buildJsonObject {
                        put("id", channel.id)
                        put("name", channel.name)
                        put("online", channel.online)
                        // The boolean powerOn is exposed as the strings "ON"/"OFF" rather than
                        // true/false.
                        put("powerState", if (channel.powerOn) "ON" else "OFF")
                        put("supportsMeasurement", channel.supportsMeasurement)
                    },
                )
            }
        }.toString()

    /** 测量读数。 */
    fun getMeasurement(
        deviceId: String,
        channelId: String,
        metric: String,
    ): Double = tags.measurement(deviceId, channelId, metric)

    /** 通道开关状态。 */
    fun isChannelOn(
        deviceId: String,
        channelId: String,
    ): Boolean = tags.isChannelOn(deviceId, channelId)

    /** 委托 [UsbMatcher] 判定当前设备指定通道上的 USB 设备是否匹配。 */
    fun usbMatched(
        channel: String,
        match: String,
        value: String,
    ): Boolean = UsbMatcher.matches(tags.usbDevice(activeDeviceId, channel), match, value)

    /** 比对当前设备通道的开关状态与期望状态（"on" 为上电）。 */
    fun channelStateIs(
        channel: String,
        state: String,
    ): Boolean = tags.isChannelOn(activeDeviceId, channel) == (state == "on")

    /** 设置当前选中设备，并同步给执行器。 */
    fun setActiveDevice(deviceId: String) {
        // The field is only written when it changes, but the executor is told the device ID on
        // every call, even a repeated one.
        if (activeDeviceId != deviceId) activeDeviceId = deviceId
        executor.setDeviceId(deviceId)
    }

    /**
     * Every control method below compares this string against literals such as "idle", "running",
     * "paused", "finished", "stopped" and "failed".
     */
    private fun state() = executor.currentState()

    /** 结束态：finished/stopped/failed。 */
    private fun isTerminal(s: String) = s == "finished" || s == "stopped" || s == "failed"

    /** 可启动态：空闲或结束态。 */
    private fun canStart(s: String) = s == "idle" || isTerminal(s)

    /** 解析并校验流程；失败时向 [output] 发送本地化提示并返回 null。 */
    private fun validate(json: String): JsonObject? {
        // Unlike checkFlow, failures here produce no return value; they are reported only as a
        // message on output, and the caller just sees null.
        val lang = language.value
        val program =
            parseFlow(json) ?: run {
                _output.tryEmit(localizeMessage("流程 JSON 解析失败", lang))
                return null
            }
        // The flow is validated again even if JS already called checkFlow, because the executor
        // must never receive a program that failed the check.
        val check = Automation.checkProgram(program)
        if (!check.valid) {
            _output.tryEmit(
                localizeMessage("流程校验失败：", lang) +
                    check.errors.joinToString(if (lang == "en") "; " else "；") {
                        localizeValidationError(it, lang)
                    },
            )
            return null
        }
        return program
    }

    /** 启动整流程（仅空闲或结束态可启动）。 */
    fun runFlow(json: String) {
        // The state gate runs before validation, so a busy executor causes a silent return with no
        // parse or validation message.
        if (!canStart(state())) return
        // start only runs when validate returned a program.
        validate(json)?.let {
            executor.start(it)
        }
    }

    /** 单步运行入口：以暂停态启动整流程。 */
    fun runFlowStep(json: String) {
        // Same gate as runFlow, but the executor begins paused so JS can advance it with stepFlow.
        if (!canStart(state())) return
        validate(json)?.let {
            executor.startPaused(it)
        }
    }

    fun pauseFlow() {
        // Pausing is ignored in every state except "running".
        if (state() == "running") executor.pause()
    }

    fun resumeFlow() {
        // Resuming is ignored in every state except "paused".
        if (state() == "paused") executor.resume()
    }

    /** 运行中或暂停时单步执行下一条指令块。 */
    fun stepFlow() {
        // Stepping is only allowed while a run is active. In idle or terminal states the call does
        // nothing.
        if (state() == "running" || state() == "paused") executor.stepOnce()
    }

    fun stopFlow() {
        // Stopping applies only to an active run. Terminal states are left as they are so their
        // report is kept.
        if (state() == "running" || state() == "paused") executor.stop()
    }

    /** 安全断电。 */
    fun safetyPowerOff() {
        // No state check is done, so the power-off request reaches the executor in any state,
        // including idle.
        executor.safetyPowerOff()
    }

    /** 当前执行状态。 */
    fun getRunState(): String = executor.currentState()

    /** 当前执行裁决。 */
    fun getVerdict(): String = executor.currentVerdict()

    /** 最近一次运行的结构化报告，无报告时为 `null`。 */
    fun lastReport(): RunReport? = executor.lastReport()

    /** 当前运行的实时事件日志。 */
    fun currentEvents(): List<String> = executor.currentEvents()

    // ── 报告历史 ───────────────────────────────────────────────

    /** 单次运行报告的 JSON 对象，文本按 [lang] 本地化。 */
    private fun reportObject(
        report: RunReport,
        lang: String,
    ): JsonObject =
        buildJsonObject {
            // verdict, status, elapsed and the timestamps are copied verbatim. Only human-readable
            // text goes through localizeRunEvent.
            put("verdict", report.verdict)
            put("status", report.status)
            put("errorReason", localizeRunEvent(report.errorReason, lang))
            put("elapsed", report.elapsed)
            // events is the flat text list, and eventLog carries the structured entries with
            // timing and block info. Both are localized entry by entry.
            putJsonArray("events") { report.events.forEach { add(localizeRunEvent(it, lang)) } }
            putJsonArray("eventLog") {
                report.eventLog.forEach { e ->
                    add(
                        buildJsonObject {
                            put("time", e.time)
                            put("offsetSec", e.offsetSec)
                            put("level", e.level)
                            put("blockType", e.blockType)
                            put("step", e.step)
                            // Only the entry's text is translated. Level, blockType and step stay
                            // as the executor produced them.
                            put("text", localizeRunEvent(e.text, lang))
                        },
                    )
                }
            }
            put("startedAt", report.startedAt)
            put("finishedAt", report.finishedAt)
            put("blockCount", report.blockCount)
        }

    /** 单次运行的完整执行报告 JSON。 */
    fun reportJson(
        report: RunReport,
        lang: String = language.value,
    ): String = reportObject(report, lang).toString()

    /** 当前实时事件数组 JSON，文本按 [lang] 本地化。 */
    fun eventsJson(lang: String = language.value): String =
        buildJsonArray {
            // Takes a fresh snapshot from the executor on each call and translates each line
            // independently.
            currentEvents().forEach { add(localizeRunEvent(it, lang)) }
        }.toString()

    /** 历史报告列表（新→旧）：先记录最近一份报告，再合并执行器近期报告与已记录报告，
     *  按开始/结束时间去重，最多 [HISTORY_CAPACITY] 份。 */
    fun history(): List<RunReport> {
        // Recording lastReport first keeps it in the bridge-side history even after it leaves the
        // executor's own recent list.
        executor.lastReport()?.let(::recordReport)
        // The list is copied under the same lock that recordReport uses, so the merge below works
        // on a stable snapshot.
        val recorded = synchronized(histories) { histories[executor]?.toList() ?: emptyList() }
        // The executor's reports come first, and distinctBy keeps the first copy, so the
        // executor's version wins on a duplicate. For example, 5 recent reports plus 8 recorded
        // ones with 4 overlaps give 9 unique reports, cut to 8.
        return (executor.recentReports() + recorded).distinctBy { it.startedAt to it.finishedAt }.take(HISTORY_CAPACITY)
    }

    /** [history] 的 JSON 形态，文本按 [lang] 本地化。 */
    fun historyJson(lang: String = language.value): String =
        buildJsonArray {
            // Calling history here also records the latest report as a side effect before
            // serialising.
            history().forEach { add(reportObject(it, lang)) }
        }.toString()

    /** 把报告记入当前执行器的内存历史（已有同一报告时忽略），超出上限时丢弃最旧的。 */
    fun recordReport(report: RunReport) {
        // Locking on the synchronized map itself uses the same monitor as its own methods, which
        // makes getOrPut plus the list edits one atomic step.
        synchronized(histories) {
            val list = histories.getOrPut(executor) { mutableListOf() }
            // A report counts as already present if it is the same instance or has the same
            // startedAt/finishedAt pair.
            if (list.none { it === report || (it.startedAt == report.startedAt && it.finishedAt == report.finishedAt) }) {
                // The newest report goes to the front. When a ninth report is added, the one at
                // index 8 is removed, so the list never exceeds HISTORY_CAPACITY.
                list.add(0, report)
                while (list.size > HISTORY_CAPACITY) list.removeAt(list.lastIndex)
            }
        }
    }

    /** 保存编排到 flowsDir/current.json。 */
    fun saveFlow(
        json: String,
        name: String,
    ): String {
        val program =
            parseFlow(json) ?: return localizeMessage("流程 JSON 解析失败")
        // The result of mkdirs is ignored. A directory that cannot be created shows up as a failed
        // saveJson.
        flowsDir.mkdirs()
        val envelope =
            buildJsonObject {
                // The name is trimmed and cut to 80 characters. Unlike saveFlowNamed, an empty
                // name is accepted here.
                put("name", name.trim().take(80))
                put("flow", program)
            }
        // Every save overwrites the same current.json, so only one unnamed flow is kept.
        return if (Persistence.saveJson(File(flowsDir, "current.json").absolutePath, envelope)) {
            localizeMessage("已保存")
        } else {
            localizeMessage("保存失败")
        }
    }

    /** 读取已保存编排（无存档返回 "{}"）。 */
    fun loadFlow(): String {
        // A missing or unreadable current.json gives "{}" rather than an error.
        val saved = Persistence.loadJson(File(flowsDir, "current.json").absolutePath) ?: return "{}"
        // A missing name defaults to "", and a missing or non-object flow defaults to an empty
        // object.
        val name = (saved["name"] as? JsonPrimitive)?.contentOrNull ?: ""
        val flow = saved["flow"] as? JsonObject ?: JsonObject(emptyMap())
        return buildJsonObject {
            put("name", name)
            // The flow is nested as a JSON string, not an object, so JS has to parse "json" a
            // second time.
            put("json", flow.toString())
        }.toString()
    }

    /**
     * 命名保存编排到 flowsDir：索引 index.json（nextId + name→文件名映射）+ 单文件
     * flow-{n}.json（文件体 {name, flow}）。已有名称覆盖原文件、不自增 nextId；
     * 先写单文件、后写索引。
     */
    fun saveFlowNamed(
        json: String,
        name: String,
    ): String {
        val program =
            parseFlow(json) ?: return localizeMessage("流程 JSON 解析失败")
        // The name is trimmed and truncated before the emptiness check, so a name of only spaces
        // is rejected.
        val flowName = name.trim().take(80)
        if (flowName.isEmpty()) return localizeMessage("请输入编排名称")
        flowsDir.mkdirs()
        val indexFile = File(flowsDir, "index.json")
        // A missing index behaves like an empty one, which makes the first named save create
        // flow-1.json.
        val index = Persistence.loadJson(indexFile.absolutePath) ?: JsonObject(emptyMap())
        val flows = index["flows"] as? JsonObject ?: JsonObject(emptyMap())
        // A missing or non-integer nextId becomes 1, and any value below 1 is raised to 1. For
        // example, a stored 0 yields flow-1.json.
        val nextId = maxOf((index["nextId"] as? JsonPrimitive)?.intOrNull ?: 1, 1)
        // Reusing the stored file for an existing name means saving "A" twice overwrites one file
        // instead of creating a second one.
        val existingFileId = (flows[flowName] as? JsonPrimitive)?.contentOrNull
        val fileId = existingFileId ?: "flow-$nextId.json"
        val envelope =
            buildJsonObject {
                put("name", flowName)
                put("flow", program)
            }
        // The flow file is written before the index. If this write fails, the index is left
        // unchanged.
        if (!Persistence.saveJson(File(flowsDir, fileId).absolutePath, envelope)) return localizeMessage("保存失败")
        // Only a new name consumes an ID. For example, nextId 3 with a new name writes flow-3.json
        // and stores 4, while overwriting an existing name keeps 3.
        val resolvedNextId =
            if (existingFileId != null) {
                nextId
            } else {
                nextId + 1
            }
        val updatedFlows =
            buildJsonObject {
                // Existing entries are copied first, so the put below replaces the entry for this
                // name and leaves every other name untouched.
                flows.forEach { (key, value) -> put(key, value) }
                put(flowName, fileId)
            }
        val updatedIndex =
            buildJsonObject {
                put("nextId", resolvedNextId)
                put("flows", updatedFlows)
            }
        // The returned message reflects only the index write, because the flow file has already
        // been saved at this point.
        return if (Persistence.saveJson(indexFile.absolutePath, updatedIndex)) localizeMessage("已保存") else localizeMessage("保存失败")
    }

    /** 列出已保存编排名称（按名称字典序，无索引时返回空列表）。 */
    fun listFlows(): List<String> {
        // A missing index or missing flows object both yield an empty list.
        val index = Persistence.loadJson(File(flowsDir, "index.json").absolutePath) ?: return emptyList()
        val flows = index["flows"] as? JsonObject ?: return emptyList()
        // Names are sorted by natural String order, which is case-sensitive, so "B" comes before
        // "a".
        return flows.keys.sorted()
    }

    /** [listFlows] 的 JSON 形态。 */
    fun listFlowsJson(): String =
        buildJsonArray {
            listFlows().forEach { add(it) }
        }.toString()

    /**
     * 按名称读取已保存编排（返回 {name, json}）。索引、条目或文件缺失/畸形时返回 "{}"。
     */
    fun loadFlowByName(name: String): String {
        // Each lookup step returns "{}" when its piece is missing or has the wrong type, so JS
        // only needs to check for an empty object.
        val index = Persistence.loadJson(File(flowsDir, "index.json").absolutePath) ?: return "{}"
        val flows = index["flows"] as? JsonObject ?: return "{}"
        val fileId = (flows[name] as? JsonPrimitive)?.contentOrNull ?: return "{}"
        val saved = Persistence.loadJson(File(flowsDir, fileId).absolutePath) ?: return "{}"
        val flow = saved["flow"] as? JsonObject ?: return "{}"
        // The name stored in the file takes priority over the requested one. The requested name is
        // only used when the file has none.
        val storedName = (saved["name"] as? JsonPrimitive)?.contentOrNull ?: name
        return buildJsonObject {
            put("name", storedName)
            put("json", flow.toString())
        }.toString()
    }

    // ── 报告导出 ───────────────────────────────────────────────

    /** 把报告 JSON 写入 reportsDir 下不重名的文件；成功时发送提示并返回绝对路径，失败返回空串。 */
    fun exportReport(json: String): String {
        // The result of mkdirs is ignored here as well. A failure surfaces later when writeText
        // throws.
        reportsDir.mkdirs()
        // Time comes from the injected clock, so a fixed Clock gives predictable file names.
        val now = LocalDateTime.now(clock)
        val file = uniqueReportPath(now)
        // runCatching turns any exception from writeText into the "" result. No failure message is
        // emitted to output.
        val result = runCatching { file.writeText(json) }
        return if (result.isSuccess) {
            // On success the path is both announced on output and returned, so callers do not need
            // to emit their own message.
            _output.tryEmit(exportSuccessMessage(file.absolutePath))
            file.absolutePath
        } else {
            ""
        }
    }

    /**
     * Uses the same second-resolution pattern as uniqueReportPath but adds no suffix, so it can
     * name a file that already exists.
     */
    fun suggestedReportFileName(): String =
        "report-" + LocalDateTime.now(clock).format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".json"

    fun exportSuccessMessage(target: String): String =
        if (language.value == "en") "Exported to $target" else "已导出到 $target"

    fun exportCancelledMessage(): String = if (language.value == "en") "Cancelled" else "已取消导出"

    /**
     * A null or blank reason is left out entirely. For example, "  " gives "Export failed" rather
     * than "Export failed:   ".
     */
    fun exportFailureMessage(reason: String? = null): String =
        if (language.value != "en") {
            if (!reason.isNullOrBlank()) "导出失败：$reason" else "导出失败"
        } else {
            if (!reason.isNullOrBlank()) "Export failed: $reason" else "Export failed"
        }

    /** 按时间戳生成报告文件，重名时追加 -1、-2… 后缀。 */
    private fun uniqueReportPath(now: LocalDateTime): File {
        // Names have one-second resolution. Three exports within the same second produce
        // report-…json, report-…-1.json and report-…-2.json.
        val base = "report-" + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
        var file = File(reportsDir, "$base.json")
        var i = 1
        // The loop probes suffixes upward from 1 until it finds a free name.
        while (file.exists()) {
            file = File(reportsDir, "$base-$i.json")
            i++
        }
        return file
    }

    // ── 语言本地化 ───────────────────────────────────────────────
    // 英文模式下把中文运行事件/校验提示翻译为英文；参数化条目用正则捕获组填进英文模板。

    private fun en(lang: String) = lang == "en"

    /** 运行事件文本本地化：非英文、空文本或无匹配条目时原样返回。 */
    fun localizeRunEvent(
        text: String,
        lang: String = language.value,
    ): String {
        // Chinese mode never translates, and an empty string is returned directly, skipping all
        // pattern matching.
        if (!en(lang) || text.isEmpty()) return text

        // "重新枚举" and "reenumerate" map to "re-enumerate". Every other capture, including "已枚举",
        // maps to "enumerated".
        fun usbMode(s: String) = if (s == "重新枚举" || s == "reenumerate") "re-enumerate" else "enumerated"

        // Only the known prefix words are translated. VID:PID text and unknown match descriptions
        // pass through unchanged.
        fun usbMatch(s: String) =
            when {
                s.startsWith("任意设备") -> "any device"
                s.startsWith("VID:PID") -> s
                s.startsWith("产品名称") -> s.replace("产品名称", "product")
                s.startsWith("序列号") -> s.replace("序列号", "serial")
                else -> s
            }

        // Exact phrases are checked before the regexes, so fixed messages such as "判定 PASS" never
        // reach the pattern stage.
        mapOf(
            "开始运行" to "Run started",
            "参与通道安全断电" to "Emergency power-off applied to participating channels",
            "无限重复" to "Looping forever",
            "等待直到条件成立" to "Waiting until condition holds",
            "判定 PASS" to "Verdict PASS",
            "判定 FAIL" to "Verdict FAIL",
        )[text]?.let { return it }
        // The timeout form must be tried before the plain form, because the greedy (.*) below
        // would otherwise absorb " · 超时 5 秒" into the match text. For example, "等待 USB 已枚举 · CH2 ·
        // 任意设备 · 超时 5 秒" becomes "Waiting for USB enumerated · CH2 · any device · timeout 5 s".
        Regex("^等待 USB (重新枚举|已枚举) · (CH\\d+) · (.*) · 超时 ([0-9.]+) 秒$").find(text)?.let {
            val (mode, ch, match, timeout) = it.destructured
            return "Waiting for USB ${usbMode(mode)} · $ch · ${usbMatch(match)} · timeout $timeout s"
        }
        Regex("^等待 USB (重新枚举|已枚举) · (CH\\d+) · (.*)$").find(text)?.let {
            val (mode, ch, match) = it.destructured
            return "Waiting for USB ${usbMode(mode)} · $ch · ${usbMatch(match)}"
        }
        Regex("^等待 USB (重新枚举|已枚举) 超时（([0-9.]+) 秒）$").find(text)?.let {
            val (mode, timeout) = it.destructured
            return "USB wait (${usbMode(mode)}) timed out after $timeout s"
        }
        // The number text is kept exactly as written. For example, "等待 1.5 秒" becomes "Wait 1.5
        // s".
        Regex("^等待 ([0-9.]+) 秒$").find(text)?.let {
            val (sec) = it.destructured
            return "Wait $sec s"
        }
        Regex("^等待直到条件成立（最多 ([0-9.]+) 秒）$").find(text)?.let {
            val (timeout) = it.destructured
            return "Waiting until condition holds (up to $timeout s)"
        }
        Regex("^条件成立超时（([0-9.]+) 秒）$").find(text)?.let {
            val (timeout) = it.destructured
            return "Condition timed out after $timeout s"
        }
        // Channel names only match when they are "CH" followed by digits. Any other channel label
        // leaves the line untranslated.
        Regex("^通道 (CH\\d+) 上电$").find(text)?.let {
            val (ch) = it.destructured
            return "Channel $ch powered on"
        }
        Regex("^通道 (CH\\d+) 断电$").find(text)?.let {
            val (ch) = it.destructured
            return "Channel $ch powered off"
        }
        Regex("^通道 (CH\\d+) 已离线$").find(text)?.let {
            val (ch) = it.destructured
            return "Channel $ch is offline"
        }
        // Only the prefix is translated; the log body is user text and passes through as written.
        Regex("^日志: (.*)$").find(text)?.let {
            val (body) = it.destructured
            return "Log: $body"
        }
        Regex("^判定 (PASS|FAIL)$").find(text)?.let {
            val (v) = it.destructured
            return "Verdict $v"
        }
        // The detail inside the parentheses is dropped, and every variant maps to one fixed
        // English sentence.
        if (Regex("^重复次数越界（.*）$").find(text) != null) {
            return "Repeat count out of range"
        }
        // Text that matches no entry stays in Chinese even in English mode.
        return text
    }

    /** 校验错误本地化：非英文、空文本或无匹配条目时原样返回。 */
    fun localizeValidationError(
        text: String,
        lang: String = language.value,
    ): String {
        if (!en(lang)) return text
        if (text.isEmpty()) return text
        // The same table also holds the bridge's own messages ("保存失败", "已保存" and others), which is
        // what lets localizeMessage reuse this function.
        mapOf(
            "等待时长须在 0.01s–24h 之间" to "Wait duration must be between 0.01 s and 24 h",
            "条件成立后继续的超时须在 1s–24h 之间" to "Wait-until timeout must be between 1 s and 24 h",
            "条件成立后继续缺少条件积木" to "Wait-until is missing its condition block",
            "等待 USB 超时须在 1s–24h 之间" to "USB wait timeout must be between 1 s and 24 h",
            "等待 USB 未选择通道" to "USB wait has no channel selected",
            "USB 已枚举未选择通道" to "USB enumerated check has no channel selected",
            "通道状态未选择通道" to "Channel state check has no channel selected",
            "USB VID:PID 须为 1234:5678 格式" to "USB VID:PID must use the 1234:5678 format",
            "USB 产品名称匹配值不能为空" to "USB product match value must not be empty",
            "USB 序列号匹配值不能为空" to "USB serial match value must not be empty",
            "USB 匹配类型无效" to "Invalid USB match type",
            "重复次数未填写（请接入数字积木，1–10000）" to "Repeat count is missing (connect a number block, 1–10000)",
            "重复次数须为常量 1–10000" to "Repeat count must be a constant between 1 and 10000",
            "重复次数须在 1–10000" to "Repeat count must be between 1 and 10000",
            "无限重复内部至少需要一条指令" to "Loop body needs at least one instruction",
            "无限重复之后的积木不可达" to "Blocks after the infinite loop are unreachable",
            "常量绝对值须 ≤ 10^12" to "Constant absolute value must be ≤ 10^12",
            "流程至少需要 1 条指令" to "A flow needs at least one instruction",
            "嵌套层级须 ≤ 12 层" to "Nesting depth must be ≤ 12",
            "流程体积须 ≤ 2MB" to "Flow size must be ≤ 2 MB",
            "流程 JSON 解析失败" to "Failed to parse flow JSON",
            "保存失败" to "Save failed",
            "已保存" to "Saved",
            "请输入编排名称" to "Enter a flow name",
        )[text]?.let { return it }
        // This generic pattern runs after the exact table, so specific entries like "等待 USB 未选择通道"
        // get their own wording first. Any other "X 未选择通道" keeps X untranslated.
        Regex("^(.+) 未选择通道$").find(text)?.let {
            val (name) = it.destructured
            return "$name has no channel selected"
        }
        return text
    }

    /** 桥层提示文本本地化，与校验错误共用同一字典。 */
    fun localizeMessage(
        text: String,
        lang: String = language.value,
    ): String = localizeValidationError(text, lang)

    /**
     * histories is shared by every bridge instance, so bridges given the same Executor instance
     * share one history list. Its WeakHashMap keys let an entry disappear once its Executor is no
     * longer strongly reachable.
     */
    companion object {
        /** 每个执行器保留的历史报告上限。 */
        private const val HISTORY_CAPACITY = 8

        /** 按执行器保存的历史报告（新→旧）。 */
        private val histories: MutableMap<Executor, MutableList<RunReport>> =
            Collections.synchronizedMap(WeakHashMap<Executor, MutableList<RunReport>>())
    }
}
