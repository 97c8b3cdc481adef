package com.talvifen.hub.core.automation

/**
 * 执行报告。
 * @param status 执行状态,默认 "finished";verdict 默认 "未判定";errorReason 异常原因。
 */
data class RunReport(
    val verdict: String = "未判定",
    val status: String = "finished",
    val errorReason: String = "",
    val elapsed: Double = 0.0,
    val events: List<String> = emptyList(),
    val eventLog: List<RunEvent> = emptyList(),
    val startedAt: String = "",
    val finishedAt: String = "",
    val blockCount: Int = 0,
)
