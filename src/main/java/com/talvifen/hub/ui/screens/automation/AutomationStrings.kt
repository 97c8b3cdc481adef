/*
 * Builds export result messages in English or Chinese. Only AppLanguage.EN selects English, and
 * every other language gets the Chinese text. exportFailure appends the reason after a colon
 * unless the reason is null or blank.
 */
package com.talvifen.hub.ui.screens.automation

import com.talvifen.hub.ui.AppLanguage

/**
 * Localized outcome messages for the export flow.
 */
object AutomationStrings {
    fun exportSuccess(lang: AppLanguage, target: String): String =
        if (lang == AppLanguage.EN) "Exported to $target" else "已导出到 $target"

    fun exportCancelled(lang: AppLanguage): String =
        if (lang == AppLanguage.EN) "Cancelled" else "已取消导出"

    fun exportFailure(lang: AppLanguage, reason: String?): String =
        if (lang != AppLanguage.EN) {
            if (reason.isNullOrBlank()) "导出失败" else "导出失败：$reason"
        } else {
            if (reason.isNullOrBlank()) "Export failed" else "Export failed: $reason"
        }
}
