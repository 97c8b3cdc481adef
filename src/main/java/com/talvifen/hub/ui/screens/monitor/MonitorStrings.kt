/*
 * Looks up monitor UI text in DesktopStrings for an app language and fills numbered placeholders
 * in a template. monitorText takes the language from composition and delegates to monitorTextFor,
 * whose result can be passed to monitorArgs as the template.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.runtime.Composable
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.design.DesktopStrings

/// 按语言查找文案；英文缺失时回退到中文，都缺失时返回空串。
fun monitorTextFor(
    key: String,
    lang: AppLanguage,
): String = if (lang == AppLanguage.ZH) {
    DesktopStrings.zh[key] ?: ""
} else {
    DesktopStrings.en[key] ?: DesktopStrings.zh[key] ?: ""
}

/**
 * Reads LocalAppLanguage.current, so this can only be called from a composable.
 */
@Composable
fun monitorText(key: String): String =
    monitorTextFor(key, LocalAppLanguage.current)

/// 依次把模板中的 %1、%2 … 替换为对应参数，null 替换为空串。
fun monitorArgs(
    template: String,
    vararg args: Any?,
): String {
    var output = template
    // Each argument replaces every occurrence of its placeholder; for example, ("%1 of %2", 3,
    // null) gives "3 of ".
    args.forEachIndexed { index, arg ->
        output = output.replace("%${index + 1}", arg?.toString() ?: "")
    }
    return output
}
