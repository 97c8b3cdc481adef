/*
 * Builds the hub's bottom navigation: hubNavItems gives the fixed list of eight tabs with labels
 * taken from AppStrings, and HubBottomNav draws them in one row, highlights the entry whose id
 * matches currentId and passes a tapped entry's id to onTabSelect. The ids are fixed strings, so
 * currentId must use the same values for any entry to show as selected; they also form the
 * nav-<id> test tags.
 */
package com.talvifen.hub.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvifen.hub.ui.AppStrings
import com.talvifen.hub.ui.design.HubTokens
import com.talvifen.hub.ui.design.LocalHubColors

/** One tab: a fixed id and its localized label. */
data class HubNavItem(val id: String, val label: String)

/**
 * List order is the display order in the bar; ids stay the same whatever language the labels come
 * in.
 */
fun hubNavItems(s: AppStrings): List<HubNavItem> =
    listOf(
        HubNavItem("console", s.navOverview),
        HubNavItem("monitor", s.navMonitor),
        HubNavItem("timeline", s.navPowerSeq),
        HubNavItem("automation", s.navFlowOrch),
        HubNavItem("schedule", s.navTasks),
        HubNavItem("device", s.navDeviceMgmt),
        HubNavItem("log", s.navLog),
        HubNavItem("about", s.navAbout),
    )

/** Bottom tab bar: equal-width entries, the current one in the accent colour; a tap reports the entry's id. */
@Composable
fun HubBottomNav(items: List<HubNavItem>, currentId: String, onTabSelect: (String) -> Unit) {
    val colors = LocalHubColors.current
    Surface(Modifier.fillMaxWidth(), color = colors.surface) {
        // navigationBarsPadding keeps the tabs clear of the system navigation bar.
        Row(Modifier.navigationBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
            for (item in items) {
                // If currentId matches no id, no entry is highlighted; duplicate ids would all be
                // highlighted together.
                val selected = item.id == currentId
                // weight(1f) on every box splits the row evenly, so with the eight standard
                // entries each gets one eighth of the width, and minimumInteractiveComponentSize
                // keeps each one large enough to tap.
                Box(
                    Modifier.weight(1f)
                        .selectable(selected, role = Role.Tab, onClick = { onTabSelect(item.id) })
                        .minimumInteractiveComponentSize()
                        .padding(horizontal = 2.dp)
                        .testTag("nav-${item.id}"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Long labels wrap onto a second line inside their fixed slot, and text beyond
                    // two lines is clipped.
                    Text(
                        item.label,
                        color = if (selected) colors.accent else colors.textSecondary,
                        fontSize = HubTokens.Font.captionSize.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}
