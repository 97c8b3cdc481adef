package com.talvifen.hub.transport

/** Discovery exchange with devices. */
interface DiscoveryTransport {
    /** The local IPv4 address that is advertised to the device. */
    fun advertisedHost(): String?
    /** Attach to [host]:[port] with the given TCP endpoint. */
    fun attach(host: String, port: Int, tcpHost: String, tcpPort: Int): Boolean
    /** Detach from [host]:[port]. */
    fun detach(host: String, port: Int): Boolean

    /** Return the local source address used to reach [host], or null if unknown. */
    fun routeAddressTo(host: String, port: Int): String? = null
}
