/*
 * Holds one output channel's mutable switch, default and measurement state.
 */
package com.talvifen.hub.core

/**
 * 一个输出通道的 RAM 状态（[TagDatabase] 持有）。id 为 "CH1".."CHn"，name 为空表示未命名。
 */
data class Channel(
    val id: String,
    var name: String = "",
    var online: Boolean = true,
    var powerOn: Boolean = false,
    var dataLineOn: Boolean = false,
    var supportsMeasurement: Boolean = true,
    var measurement: Measurement = Measurement(),
    var defaultPowerOn: Boolean = false,
    var defaultDataOn: Boolean = false,
) {
    /**
     * An empty name shows as the id, e.g. CH3.
     */
    fun displayName(): String = name.ifEmpty { id }
}
