package com.talvifen.hub.ui.screens.log

import androidx.compose.runtime.Composable
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.design.DesktopStrings
import java.text.NumberFormat
import java.util.Locale

/** Resolve a translation key against the language-matched [DesktopStrings] map.
 * For non-zh languages a missing key falls back to zh; a key missing everywhere gives "". */
fun logTextFor(key: String, lang: AppLanguage): String =
    if (lang == AppLanguage.ZH) DesktopStrings.zh[key] ?: ""
    else DesktopStrings.en[key] ?: DesktopStrings.zh[key] ?: ""

/** Composable accessor: the language comes from [LocalAppLanguage], read inside
 * composition so a language toggle recomposes. */
@Composable
fun logText(key: String): String = logTextFor(key, LocalAppLanguage.current)

/** Positional `%1`/`%2` substitution of [args] into [template]. */
fun logFormat(template: String, vararg args: String): String {
    var out = template
    // Replacements run in order on the growing string, so a %2 inside the first argument is also
    // replaced. For example, "%1 of %2" with "3" and "10" gives "3 of 10". Placeholders without an
    // argument stay as written.
    args.forEachIndexed { i, a -> out = out.replace("%${i + 1}", a) }
    return out
}

/** Count with US-style digit grouping. */
fun logCount(value: Int): String =
    NumberFormat.getIntegerInstance(Locale.US).format(value)
