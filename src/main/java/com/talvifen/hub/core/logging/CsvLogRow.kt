package com.talvifen.hub.core.logging

/**
 * CSV 预览的一行：时间 + 各列单元格 + 数据通道开关状态。
 * cells 为时间列之后的各单元格；dataStates 与通道一一对应。
 */
data class CsvLogRow(
  val time: String, val cells: List<String>, val dataStates: List<Boolean> = emptyList(),
)
