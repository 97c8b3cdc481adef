/*
 * Immutable value grouping model, serial number, versions, channel count and voltage and current
 * ranges.
 */
package com.talvifen.hub.transport

data class Identity(
    val model: String,
    val serialNumber: String,
    val firmwareVersion: String,
    val hardwareVersion: String,
    val channelCount: Int,
    val voltageRange: Double,
    val currentRange: Double,
)
