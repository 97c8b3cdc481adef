/*
 * Holds a USB device's enumerated flag and four text fields, defaulting to false and empty
 * strings.
 */
package com.talvifen.hub.core

data class UsbDeviceInfo(
    val enumerated: Boolean = false,
    val vid: String = "",
    val pid: String = "",
    val product: String = "",
    val serial: String = "",
)
