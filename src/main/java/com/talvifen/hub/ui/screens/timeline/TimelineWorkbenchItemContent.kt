/*
 * Draws one tab of a lazy tab row from its index: the pair at items[index] gives the tab and its
 * label, and the tab counts as selected when it equals state.activeTab.
 */
package com.talvifen.hub.ui.screens.timeline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

class TimelineWorkbenchItemContent(
    private val items: List<Pair<TimelineTab, String>>,
    private val state: TimelineUiState,
    private val tabPadding: Dp,
    private val onTabSelected: (TimelineTab) -> Unit,
) : @Composable (LazyItemScope.(Int) -> kotlin.Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index falls outside items.
        val (tab, label) = items[index]
        val selected = state.activeTab == tab
        // The click handler is remembered per onTabSelected and tab, so recompositions reuse one
        // lambda until either changes.
        WorkbenchTab(
            label = label,
            selected = selected,
            tag =
                when (tab) {
                    TimelineTab.Details -> "tab-details"
                    TimelineTab.Preview -> "tab-preview"
                    TimelineTab.Problems -> "tab-problems"
                },
            paddingH = tabPadding,
            onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } },
        )
    }
}
