/*
 * Holds a device's identity, capabilities and connection settings as mutable fields, with helpers
 * that choose a display label and check address strings.
 */
package com.talvifen.hub.core

data class Device(
    val id: String,
    val model: String = "",
    var serialNumber: String = "",
    var firmwareVersion: String = "",
    var hardwareVersion: String = "",
    var name: String = "",
    var address: String = "",
    var supportsMeasurement: Boolean = false,
    var supportsDataLine: Boolean = false,
    var interlockEnabled: Boolean = false,
    var keyLockEnabled: Boolean = false,
    var powerSaveEnabled: Boolean = false,
    var hasPhysicalKeys: Boolean = true,
    var channelCount: Int = 0,
    var online: Boolean = true,
    var voltageRange: Double = 0.0,
    var currentRange: Double = 0.0,
    var isCdc: Boolean = false,
    var networkEndpoint: String = ""
) {
    /**
     * Falls back from name to serial number to model, so it returns an empty string when all three
     * are empty.
     */
    fun displayName(): String = when {
        name.isNotEmpty() -> name
        serialNumber.isNotEmpty() -> serialNumber
        else -> model
    }
}

/**
 * Accepts "0x" plus one or two hex digits, or one to three decimal digits up to 255; "0x1F"
 * passes, while "256" and "0X1F" fail.
 */
fun isValidDeviceAddress(value: String): Boolean =
    value.matches(Regex("^0x[0-9A-Fa-f]{1,2}$")) ||
        (value.matches(Regex("^\\d{1,3}$")) && value.toInt() <= 255)
