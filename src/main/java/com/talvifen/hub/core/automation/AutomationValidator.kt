/*
 * Checks the USB match fields shared by hub_wait_usb and hub_usb_match blocks, adding an error for
 * an unknown mode or a value the mode rejects.
 */
package com.talvifen.hub.core.automation

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun validateUsbMatch(fields: JsonObject, errors: MutableList<String>) {
    val match = stringField(fields, "MATCH")
    // Trimming makes a whitespace-only value count as empty.
    val valueText = stringField(fields, "VALUE").trim()
    // A missing MATCH reads as an empty string and lands in the invalid-type branch.
    when (match) {
        "any" -> Unit
        "vidpid" -> if (UsbMatcher.parseVidPid(valueText) == null) {
            errors.add("USB VID:PID 须为 1234:5678 格式")
        }
        "product" -> if (valueText.isEmpty()) errors.add("USB 产品名称匹配值不能为空")
        "serial" -> if (valueText.isEmpty()) errors.add("USB 序列号匹配值不能为空")
        else -> errors.add("USB 匹配类型无效")
    }
}

/**
 * A file-private copy, because the helper in Automation is private to that object.
 */
private fun stringField(block: JsonObject, key: String): String =
    (block[key] as? JsonPrimitive)?.contentOrNull ?: ""
