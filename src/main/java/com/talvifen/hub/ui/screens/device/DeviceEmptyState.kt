/*
 * Renders the no-devices placeholder with a rescan button whose label follows the scanning flag,
 * plus an optional detail line and an optional error line in the error color below the card.
 */
package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.LocalAppLanguage
import com.talvifen.hub.ui.appStrings
import com.talvifen.hub.ui.components.HubButton
import com.talvifen.hub.ui.components.HubButtonVariant
import com.talvifen.hub.ui.components.HubEmptyState
import com.talvifen.hub.ui.design.LocalHubColors
import com.talvifen.hub.ui.design.desktopText

@Composable
fun DeviceEmptyState(
    detail: String?,
    scanning: Boolean,
    errorMessage: String?,
    onRescan: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalHubColors.current
    val language = LocalAppLanguage.current
    // English gets an ASCII colon and space, and every other language gets the full-width colon.
    val colon = if (language == AppLanguage.EN) ": " else "："
    val message = buildString {
        append(desktopText("检查连接后重新扫描。"))
        // A null or blank detail adds nothing, so the description stays one line. Otherwise a
        // second line joins the localized label, the colon and the raw detail, without passing the
        // detail through desktopText.
        detail?.takeIf { it.isNotBlank() }?.let {
            append("\n")
            append(appStrings(language).toastSerialFault)
            append(colon)
            append(it)
        }
    }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // scanning only swaps the button label; taps still reach onRescan.
        HubEmptyState(
            title = desktopText("尚未发现设备"),
            description = message,
            content = {
                HubButton(
                    text = desktopText(if (scanning) "正在重新扫描…" else "重新扫描"),
                    onClick = onRescan,
                    variant = HubButtonVariant.Secondary,
                )
            },
        )
        // The line appears for any non-null text, even blank text.
        errorMessage?.let {
            Text(
                desktopText(it),
                color = colors.errorText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
