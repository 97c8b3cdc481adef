package com.talvifen.hub.ui.screens.console

/** At-a-glance channel status. */
enum class ChannelStatus {
    /** Channel output is powered. */
    Powered,

    /** Online but not powered. */
    Off,

    /** Not connected. */
    Offline,
}
