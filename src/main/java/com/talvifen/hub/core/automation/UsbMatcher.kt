/*
 * Decides whether one enumerated USB device matches a rule given as a mode string plus a value.
 * matches dispatches on the trimmed, lowercased mode, and in "vidpid" mode parseVidPid splits the
 * value while parseHex16 reads each half. Devices not yet enumerated and unknown modes never
 * match.
 */
package com.talvifen.hub.core.automation

import com.talvifen.hub.core.UsbDeviceInfo

/**
 * USB 设备匹配:根据匹配模式与匹配值,判断单个已枚举设备是否为目标设备。
 */
object UsbMatcher {
    /** 解析 16 进制子段(容忍 "0x" 前缀与大小写),非法返回 null。 */
    fun parseHex16(text: String): Int? {
        var t = text.trim()
        if (t.startsWith("0x", ignoreCase = true)) t = t.substring(2)
        if (t.isEmpty() || t.length > 4) return null
        // The range check rejects signed input, so "-1" gives null, while "0x1A2b" gives 0x1A2B.
        return t.toIntOrNull(16)?.takeIf { it in 0..0xFFFF }
    }

    /** 解析 "vid:pid" 格式(各自可带 0x 前缀或不带),非法返回 null。 */
    fun parseVidPid(text: String): Pair<Int, Int>? {
        val t = text.trim()
        val idx = t.indexOf(':')
        // A leading colon means an empty VID and a trailing colon an empty PID, so both return
        // null. Only the first colon splits, so in "1:2:3" the PID part "2:3" fails to parse.
        if (idx <= 0 || idx >= t.length - 1) return null
        val vid = parseHex16(t.substring(0, idx)) ?: return null
        val pid = parseHex16(t.substring(idx + 1)) ?: return null
        return vid to pid
    }

    /**
     * 判断 [info] 是否匹配 [match] 模式下的 [value]:
     * - vidpid:按 16 进制解析 VID/PID 后数值比较(解析 "vid:pid",容忍 0x/大小写)
     * - serial:序列号包含
     * - any:仅要求设备已枚举
     * - product:产品名包含
     */
    fun matches(info: UsbDeviceInfo, match: String, value: String): Boolean {
        if (!info.enumerated) return false
        return when (match.trim().lowercase()) {
            "vidpid" -> {
                val (vid, pid) = parseVidPid(value) ?: return false
                // The device ids are parsed the same way, so "046D" on the device equals "0x046d"
                // in the rule.
                val curVid = parseHex16(info.vid) ?: return false
                val curPid = parseHex16(info.pid) ?: return false
                vid == curVid && pid == curPid
            }
            "serial" -> value.trim().isNotEmpty() && info.serial.contains(value.trim(), ignoreCase = true)
            "any" -> true
            "product" -> value.trim().isNotEmpty() && info.product.contains(value.trim(), ignoreCase = true)
            else -> false
        }
    }
}
