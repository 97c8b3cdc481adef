package com.talvifen.hub.transport

import java.net.Inet4Address

/** An IPv4 host interface with its optional broadcast address. */
data class Ipv4Interface(
    val name: String,
    val address: Inet4Address,
    val prefixLength: Int,
    val broadcast: Inet4Address?,
)
