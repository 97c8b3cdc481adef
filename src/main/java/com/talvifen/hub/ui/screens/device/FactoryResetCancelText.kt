/*
 * Renders the cancel label of a factory reset row in the secondary text color from the given
 * HubColors.
 */
package com.talvifen.hub.ui.screens.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.talvifen.hub.ui.design.HubColors
import com.talvifen.hub.ui.design.desktopText

/**
 * Declared on RowScope, so it can be called only from inside a Row.
 */
@Composable
internal fun RowScope.FactoryResetCancelText(hub: HubColors) {
    Text(
        text = desktopText("取消"),
        color = hub.textSecondary,
    )
}
