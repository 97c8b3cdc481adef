package com.talvifen.hub.transport

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.UnknownHostException

/** Convert an IPv4 address to an unsigned-int map key. */
fun ipv4ToInt(address: Inet4Address): Int {
    // Kotlin Byte is signed, so "and 0xFF" stops sign extension; the byte 192 reads as -64 and
    // would otherwise set all higher bits.
    val b = address.address
    return ((b[0].toInt() and 0xFF) shl 24) or
        ((b[1].toInt() and 0xFF) shl 16) or
        ((b[2].toInt() and 0xFF) shl 8) or
        (b[3].toInt() and 0xFF)
}

/** Inverse of [ipv4ToInt]; build the broadcast destination address. */
@Throws(UnknownHostException::class)
fun intToIpv4(value: Int): Inet4Address {
    // toByte keeps the low 8 bits of each shift, so 0xC0A80001 gives 192.168.0.1.
    val bytes = byteArrayOf(
        (value ushr 24).toByte(),
        (value ushr 16).toByte(),
        (value ushr 8).toByte(),
        value.toByte(),
    )
    return InetAddress.getByAddress(bytes) as Inet4Address
}

/** Broadcast address for [address]/[prefixLength], or null for a prefix outside 0..30. */
@Throws(UnknownHostException::class)
fun broadcastAddressOf(address: Inet4Address, prefixLength: Int): Inet4Address? {
    // A /31 or /32 has no broadcast address, so no probe target is made for it.
    if (prefixLength !in 0..30) return null
    val mask = subnetMask(prefixLength)
    return intToIpv4(ipv4ToInt(address) or mask.inv())
}

/**
 * True iff [device] lies on [local]'s subnet. An out-of-range prefix is
 * no shared subnet, never an error.
 */
fun isInSubnet(device: Inet4Address, local: Inet4Address, prefixLength: Int): Boolean {
    // Prefix 0 gives mask 0, so every address counts as on the subnet.
    if (prefixLength !in 0..32) return false
    val mask = subnetMask(prefixLength)
    return (ipv4ToInt(device) and mask) == (ipv4ToInt(local) and mask)
}

/**
 * The IPv4 interfaces worth broadcasting on: up, not loopback, a non-
 * loopback IPv4. Never throws -- an enumeration failure yields an empty
 * list.
 */
fun enumerateIpv4Interfaces(): List<Ipv4Interface> {
    val all = try {
        NetworkInterface.getNetworkInterfaces()
    } catch (_: Exception) {
        // getNetworkInterfaces may throw or return null; both give an empty list.
        return emptyList()
    } ?: return emptyList()

    val result = mutableListOf<Ipv4Interface>()
    for (nif in all) {
        try {
            if (!nif.isUp || nif.isLoopback) continue
            for (ifAddr in nif.interfaceAddresses) {
                val addr = ifAddr.address
                if (addr !is Inet4Address || addr.isLoopbackAddress) continue
                val prefix = ifAddr.networkPrefixLength.toInt()
                result.add(
                    Ipv4Interface(
                        name = nif.name.orEmpty(),
                        address = addr,
                        prefixLength = prefix,
                        broadcast = ifAddr.broadcast as? Inet4Address ?: broadcastAddressOf(addr, prefix),
                    )
                )
            }
        } catch (_: Exception) {
            // Skip a wedged interface; never let enumeration crash.
        }
    }
    return result
}

/**
 * Dedupe [interfaces] by broadcast address into an ordered probe list.
 * Deterministic order (sorted by name).
 */
fun broadcastTargets(interfaces: List<Ipv4Interface>): List<BroadcastTarget> {
    val seen = HashSet<Inet4Address>()
    val targets = mutableListOf<BroadcastTarget>()
    // Sorting by name first means that, for a shared broadcast address, the interface whose name
    // sorts first is kept.
    for (i in interfaces.sortedBy { it.name }) {
        val bcast = i.broadcast ?: continue
        if (seen.add(bcast)) targets.add(BroadcastTarget(i.name, i.address, bcast))
    }
    return targets
}

/**
 * Send a probe to each broadcast target independently and record what
 * happened per address. One target throwing is recorded and never drops
 * the others -- per-interface partial failure.
 */
fun sendToTargets(
    targets: List<BroadcastTarget>,
    send: (BroadcastTarget) -> Unit,
): Map<String, Pair<DiscoverySendState, String>> {
    val result = HashMap<String, Pair<DiscoverySendState, String>>()
    for (t in targets) {
        // Results are keyed by broadcast IP; targets are already deduped, so no entry overwrites
        // another.
        val ip = t.broadcast.hostAddress ?: continue
        try {
            send(t)
            result[ip] = DiscoverySendState.Ok to ""
        } catch (e: Exception) {
            // A null exception message falls back to the exception's class name, so the reason is
            // never blank.
            result[ip] = DiscoverySendState.Failed to (e.message ?: e.javaClass.simpleName)
        }
    }
    return result
}

/**
 * Choose the local address to connect to [deviceHost] from, using an
 * interface on the device's subnet. Returns null when [deviceHost] does
 * not resolve to an IPv4 address or no interface matches.
 */
fun selectLocalHost(deviceHost: String, interfaces: List<Ipv4Interface>): String? {
    val device = try {
        // The name may be resolved via DNS; a failed lookup returns null instead of throwing.
        InetAddress.getByName(deviceHost)
    } catch (_: Exception) {
        return null
    }
    if (device !is Inet4Address) return null
    return interfaces
        .asSequence()
        .filter { it.prefixLength in 0..32 }
        .filter { isInSubnet(device, it.address, it.prefixLength) }
        // Skip tun/ppp tunnels; most specific subnet first, then name order.
        .filterNot { it.name.startsWith("tun", ignoreCase = true) || it.name.startsWith("ppp", ignoreCase = true) }
        .sortedWith(compareByDescending<Ipv4Interface> { it.prefixLength }.thenBy { it.name })
        .mapNotNull { it.address.hostAddress?.takeIf { h -> h.isNotEmpty() } }
        .firstOrNull()
}

/** Network mask for [prefixLength]; 0 for a non-positive prefix. */
fun subnetMask(prefixLength: Int): Int =
    if (prefixLength <= 0) 0 else -0x1 shl (32 - prefixLength)
