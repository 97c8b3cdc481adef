package com.talvifen.hub

import androidx.compose.runtime.MutableState

import com.talvifen.hub.ui.shell.HubNavItem

/** Falls back to the console tab when the current tab is not one of navItems. */
 fun selectDefaultTab(navItems: List<HubNavItem>, tabState: MutableState<String>) {
    val validTabIds = navItems.map { it.id }
    // An empty navItems always resets to "console", even though that id is not listed.
    if (tabState.value !in validTabIds) tabState.value = "console"
}
