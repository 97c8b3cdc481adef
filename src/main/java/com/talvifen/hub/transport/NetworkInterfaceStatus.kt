package com.talvifen.hub.transport

/** Per-interface discovery send outcome. */
data class NetworkInterfaceStatus(
    val name: String,
    val address: String,
    val prefixLength: Int,
    val broadcast: String?,
    val state: DiscoverySendState,
    val error: String = "",
)
