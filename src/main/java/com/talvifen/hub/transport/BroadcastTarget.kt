package com.talvifen.hub.transport

import java.net.Inet4Address

/** A local interface with its IPv4 address and broadcast address. */
data class BroadcastTarget(
    val interfaceName: String,
    val localAddress: Inet4Address,
    val broadcast: Inet4Address,
)
