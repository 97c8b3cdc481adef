package com.talvifen.hub.ui.shell

import com.talvifen.hub.ui.AppStrings

/**
 * Builds a new list on each call; ids stay fixed, only labels come from s.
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
