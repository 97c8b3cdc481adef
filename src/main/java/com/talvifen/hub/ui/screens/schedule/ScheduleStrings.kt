/*
 * Resolves UI text by key from the Chinese or English table, falling back to the Chinese entry and
 * then to an empty string when neither has the key.
 */
package com.talvifen.hub.ui.screens.schedule

import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.design.DesktopStrings

internal fun scheduleTextFor(key: String, lang: AppLanguage): String {
    val strings = if (lang == AppLanguage.ZH) DesktopStrings.zh else DesktopStrings.en
    return strings[key] ?: DesktopStrings.zh[key].orEmpty()
}

internal fun scheduleFormatFor(key: String, lang: AppLanguage, vararg args: String): String {
    var text = scheduleTextFor(key, lang)
    // Fills numbered placeholders in argument order, e.g. args "3", "5" turn "%1/%2" into "3/5".
    args.forEachIndexed { index, value ->
        text = text.replace("%${index + 1}", value)
    }
    return text
}
