package com.talvifen.hub.ui.design

import androidx.compose.runtime.Composable
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.LocalAppLanguage

/** Reverse of the zh table (zh source string → key), built once. */
private val reverseZh: Map<String, String> by lazy {
    // If two keys share the same zh string, the later entry wins, so that string always translates
    // through the last such key.
    DesktopStrings.zh.entries.associate { (key, value) -> value to key }
}

/**
 * Pure, composition-free translation. The bundled strings are zh-CN, so
 * Chinese passes through, and a zh source string not found in the English
 * table falls back to the Chinese source — the app never shows a bare
 * translation key.
 */
fun desktopTextFor(zh: String, lang: AppLanguage): String =
    if (lang == AppLanguage.ZH) zh else reverseZh[zh]?.let { DesktopStrings.en[it] } ?: zh

/** Translates a verbatim zh-CN source string into the active app language. */
@Composable
fun desktopText(zh: String): String = desktopTextFor(zh, LocalAppLanguage.current)
