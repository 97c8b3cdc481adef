/*
 * Turns device event codes, sticky error bits, write failures and firmware progress into
 * user-facing text, taken from AppStrings or built inline in Chinese or English. Event codes and
 * error flags share the same toast strings. Firmware text is formatted from live counters while
 * the upgrade is running or awaiting reconnect. In any other phase it passes the stored message
 * through localizeFirmwareMessage, which matches known Chinese prefixes.
 */
package com.talvifen.hub.ui

import com.talvifen.hub.transport.WriteFailure
import com.talvifen.hub.transport.WriteFailureReason
import com.talvifen.hub.transport.WriteKind
import com.talvifen.hub.ui.screens.device.FirmwarePhase
import com.talvifen.hub.ui.screens.device.FirmwareUiState

/**
 * Codes outside 1 to 4, including 0 and negatives, yield null so the caller can show nothing.
 */
internal fun deviceEventMessage(
    code: Int,
    s: AppStrings,
): String? = when (code) {
    1 -> s.toastFrontPanelKeyChanged
    2 -> s.toastInterlockActive
    3 -> s.toastFlashFail
    4 -> s.toastFactoryReset
    else -> null
}

internal fun stickyErrorMessage(
    errorFlags: Int,
    s: AppStrings,
): String? = when {
    // Bits are tested in a fixed priority. With flags 0x03, only the flash-failure text is
    // returned. Flags holding no known bit give null.
    errorFlags and 0x01 != 0 -> s.toastFlashFail
    errorFlags and 0x02 != 0 -> s.toastInterlockActive
    errorFlags and 0x04 != 0 -> s.toastFrontPanelKeyChanged
    else -> null
}

internal fun writeFailureMessage(
    failure: WriteFailure,
    s: AppStrings,
): String = when (failure.reason) {
    // Only a lost session gets its own message; every other reason shares the restored-value
    // toast.
    WriteFailureReason.NoSession -> s.toastDeviceLostMidWrite
    WriteFailureReason.Timeout,
    WriteFailureReason.Exception,
    WriteFailureReason.Busy,
    -> s.toastWriteFailedRestored
}

// Enum name of the write kind; not localized.
internal fun writeKindName(kind: WriteKind): String = kind.name

internal fun firmwareText(firmware: FirmwareUiState, lang: AppLanguage): String {
    // Running and AwaitingReconnect build text from live fields; any other phase depends on
    // firmware.message.
    return when (firmware.phase) {
        FirmwarePhase.Running -> {
            if (lang == AppLanguage.ZH) {
                "正在升级固件… ${firmware.percent}%（${firmware.sent}/${firmware.total} 字节）"
            } else {
                "Upgrading firmware… ${firmware.percent}% (${firmware.sent}/${firmware.total} bytes)"
            }
        }
        FirmwarePhase.AwaitingReconnect -> {
            if (lang == AppLanguage.ZH) "升级已提交，等待设备重启…"
            else "Upgrade submitted; waiting for device reboot…"
        }
        else -> localizeFirmwareMessage(firmware.message, lang)
    }
}

/**
 * 界面语言不是中文时，将中文的固件结果/进度串逐条映射为英文。
 */
internal fun localizeFirmwareMessage(raw: String, lang: AppLanguage): String {
    // Chinese passes through unchanged. Other languages translate recognised prefixes and return
    // unrecognised text as it is.
    if (lang == AppLanguage.ZH || raw.isEmpty()) return raw
    return when {
        raw.startsWith("固件升级成功：版本 ") ->
            "Firmware upgrade succeeded: version " + raw.removePrefix("固件升级成功：版本 ")
        raw.startsWith("固件升级未确认：设备版本 ") -> {
            // Format: 固件升级未确认：设备版本 V，期望 V2。请通过有线编程器恢复固件。
            val body = raw.removePrefix("固件升级未确认：设备版本 ")
                .removeSuffix("。请通过有线编程器恢复固件。")
            // If the body does not split into exactly two pieces, for example when the separator
            // is missing, the raw Chinese text is kept instead of a partial translation.
            val parts = body.split("，期望 ")
            if (parts.size == 2) {
                "Firmware upgrade unconfirmed: device version ${parts[0]}, expected ${parts[1]}." +
                    " Recover the firmware with a wired programmer."
            } else {
                raw
            }
        }
        // Matching is by prefix only, so any trailing detail in the cancellation text is dropped
        // from the English output.
        raw.startsWith("固件升级已取消") ->
            "Firmware upgrade cancelled; device keeps previous firmware"
        raw.startsWith("固件升级失败：") ->
            "Firmware upgrade failed: " + raw.removePrefix("固件升级失败：")
        else -> raw
    }
}
