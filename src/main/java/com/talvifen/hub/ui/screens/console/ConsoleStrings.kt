package com.talvifen.hub.ui.screens.console

import androidx.compose.runtime.Composable
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.design.DesktopStrings

/** Read a desktop key from the active language map, falling back to Chinese, then to an empty string. */
internal fun consoleTextFor(key: String, lang: AppLanguage): String =
    if (lang == AppLanguage.ZH) DesktopStrings.zh[key] ?: ""
    else DesktopStrings.en[key] ?: DesktopStrings.zh[key] ?: ""

@Composable
internal fun consoleText(key: String): String = consoleTextFor(key, LocalAppLanguage.current)

/**
 * Replaces every "%1", and "%2" only when second is given; "%1 of %2" with "3" and "5" gives "3 of
 * 5".
 */
internal fun consoleArgs(template: String, first: String, second: String? = null): String =
    template.replace("%1", first).let { if (second != null) it.replace("%2", second) else it }
