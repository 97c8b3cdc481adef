/*
 * Binds the shell bottom navigation to a shared tab state, so tapping an item writes its id as the
 * current tab.
 */
package com.talvifen.hub

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talvifen.hub.ui.shell.HubBottomNav
import com.talvifen.hub.ui.shell.HubNavItem

@Composable
fun MainActivityBottomNav(navItems: List<HubNavItem>, tab: MutableState<String>) {
    HubBottomNav(
        items = navItems,
        currentId = tab.value,
        onTabSelect = { tab.value = it },
    )
}
