package com.talvifen.hub.core.logging

/**
 * CSV 预览的一行：时间 + 各列单元格 + 数据通道开关状态。
 * cells 为时间列之后的各单元格；dataStates 与通道一一对应；index 为本次会话的行序号（从 1 起）。
 */
data class CsvLogRow(
  val time: String, val cells: List<String>, val dataStates: List<Boolean> = emptyList(), val index: Int = 0,
) {
    // 预览时间列只显示时刻（去掉日期）。
    val timeText: String get() = time.substringAfter(' ')
}
