/*
 * Shows a button that toggles the records panel and stays highlighted while that panel is open.
 */
package com.talvifen.hub.ui.screens.schedule

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.talvifen.hub.ui.AppLanguage
import com.talvifen.hub.ui.design.desktopTextFor

@Composable
internal fun ScheduleSummaryRecordsButton(
    lang: AppLanguage,
    recordsOpen: Boolean,
    actionHeight: Dp,
    onToggleRecords: () -> Unit
) {
    // The label comes from a fixed key resolved for the current language, and the button is always
    // enabled.
    SummaryActionButton(
        text = desktopTextFor("运行流水", lang),
        selected = recordsOpen,
        enabled = true,
        height = actionHeight,
        tag = "summary-records",
        onClick = onToggleRecords
    )
}
