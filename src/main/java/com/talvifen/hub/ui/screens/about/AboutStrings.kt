package com.talvifen.hub.ui.screens.about

import androidx.compose.runtime.Composable
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.design.DesktopStrings
import com.talvifen.hub.ui.LocalAppLanguage

/**
 * Product facts that are identical in both languages, so they are not routed
 * through the translation tables.
 */
internal const val APP_NAME = "VendorUSBHub Pro"
internal const val APP_VERSION = "v1.0"

/** Official website display text and target. */
internal const val OFFICIAL_DOMAIN = "www.vendor.example"
/**
 * The display domain and URL are separate, so changing one means changing the other.
 */
internal const val OFFICIAL_URL = "https://www.vendor.example"

/** Shop display text and target. */
internal const val STORE_DOMAIN = "store.vendor.example"
internal const val STORE_URL = "https://store.vendor.example"

/** Resolves a [key] from the bundled [com.talvifen.hub.ui.design.DesktopStrings] tables for [lang]. */
internal fun aboutTextFor(key: String, lang: AppLanguage): String {
    // The ZH path has no fallback, so a key missing from the zh table shows as empty.
    return if (lang == AppLanguage.ZH) {
        DesktopStrings.zh[key] ?: ""
    } else {
        // English falls back to the zh string, then to empty.
        DesktopStrings.en[key] ?: DesktopStrings.zh[key] ?: ""
    }
}

/** Composable translation for a key (see [com.talvifen.hub.ui.design.desktopText] for the caller-side shape). */
@Composable
internal fun aboutText(key: String): String = aboutTextFor(key, LocalAppLanguage.current)

/** Substitutes a simple `%1` placeholder in a translated template. */
internal fun aboutArgs(template: String, url: String): String = template.replace("%1", url)

/** Translation KEY for the update checker's current status. */
internal fun aboutStatusKey(state: AboutUpdateState): String = when (state) {
    // This when is exhaustive over the enum, so a new state won't compile until it is mapped to a
    // key.
    AboutUpdateState.Idle -> AboutKeys.idle
    AboutUpdateState.Checking -> AboutKeys.checking
    AboutUpdateState.UpToDate -> AboutKeys.upToDate
    AboutUpdateState.Failed -> AboutKeys.failed
}
