package com.talvifen.hub.ui.screens.about

/**
 * Logical translation KEYS for the 关于 (About) page, in the stable shape
 * `"<Surface>.k<hash8>"`. The desktop
 * [com.talvifen.hub.ui.design.DesktopStrings.zh]/`.en` tables hold the real
 * strings; this file just names each key.
 */
internal object AboutKeys {
    /**
     * Each value must exist in the DesktopStrings tables; a key missing from both resolves to an
     * empty string. New keys belong in all too.
     */
    const val eyebrow = "AboutPage.k06719185"
    const val tagline = "AboutPage.k4f33c721"

    const val resourcesTitle = "AboutPage.k5fb2ffb7"

    const val metaTitle = "AboutPage.kd4e68a0e"
    const val versionCaption = "AboutPage.k46e66f63"
    const val checkUpdate = "AboutPage.k0993cb8d"
    const val licenseCaption = "AboutPage.k78776e4d"
    const val licenseAction = "AboutPage.kd0fe0d2e"

    const val officialName = "AboutPage.k426fc3ba"
    const val storeName = "AboutPage.k1935091d"
    const val openBrowserError = "AboutPage.ka5a1b619"

    // Update status feedback from AboutState.
    const val checking = "AboutPage.kcc9773cf"
    /**
     * Each AboutUpdateState has one key here, picked by aboutStatusKey.
     */
    const val upToDate = "AboutPage.kf9dc906e"
    const val failed = "AboutPage.kcfa07226"
    const val idle = "AboutPage.k6e13e7c5"

    // License dialog content, its close action and its accessible name.
    const val licenseText = "AboutPage.k3fa7894c"
    const val close = "AboutPage.k6c14bd7f"
    const val licenseAccessible = "AboutPage.kc25e9dec"

    /** Full key inventory. */
    val all: List<String> = listOf(
        eyebrow,
        tagline, resourcesTitle, metaTitle, versionCaption, checkUpdate, licenseCaption, licenseAction,
        officialName, storeName, openBrowserError, checking, upToDate, failed, idle,
        licenseText, close, licenseAccessible,
    )
}
