package com.talvifen.hub.ui.shell

import com.talvifen.hub.ui.AppStrings

/**
 * Builds a new list on each call; ids stay fixed, only labels come from s.
 */
fun hubNavItems(s: AppStrings): List<HubNavItem> =
    listOf(
        HubNavItem("console", s.navConsole),
        HubNavItem("monitor", s.navMonitor),
        HubNavItem("timeline", s.navTimeline),
        HubNavItem("automation", s.navAutomation),
        HubNavItem("schedule", s.navSchedule),
        HubNavItem("device", s.navDevice),
        HubNavItem("log", s.navLog),
        HubNavItem("about", s.navAbout),
    )
