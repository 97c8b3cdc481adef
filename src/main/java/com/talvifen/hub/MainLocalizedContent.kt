package com.talvifen.hub

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.LocalAppLanguage

// Provides the selected AppLanguage through CompositionLocal, then delegates
// the entire app shell to MainAppContent so every child sees the locale.
internal class MainLocalizedContent(
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke() {
        // The same lang goes to LocalAppLanguage and directly to MainAppContent, so both paths see
        // one value per composition.
        val lang: AppLanguage = activity.languageState.value
        CompositionLocalProvider(LocalAppLanguage provides lang) {
            MainAppContent(activity = activity, lang = lang)()
        }
    }
}
