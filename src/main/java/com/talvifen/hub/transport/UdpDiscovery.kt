package com.talvifen.hub.transport

import com.talvifen.hub.core.modbus.TalvifenModbus
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * UDP discovery of devices: sends a Modbus RTU read-holding probe to the broadcast address of
 * every local IPv4 subnet and emits each identity reply. Also sends the unicast register writes
 * that attach or detach a device's video service.
 */
class UdpDiscovery(
    private val port: Int,
    /** Supplies the local IPv4 interfaces used to resolve broadcast targets. */
    private val interfaceEnumerator: () -> List<Ipv4Interface>,
) : DiscoveryTransport {

    /** Uses the live OS interface enumeration via [enumerateIpv4Interfaces]. */
    constructor(port: Int = 5001) : this(port, ::enumerateIpv4Interfaces)

    /**
     * Read and written from caller threads and the receive coroutine.
     */
    @Volatile
    private var socket: DatagramSocket? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Identity replies received from devices. */
    private val _deviceDiscovered = MutableSharedFlow<DiscoveredIdentity>(extraBufferCapacity = 16)
    val deviceDiscovered: SharedFlow<DiscoveredIdentity> = _deviceDiscovered.asSharedFlow()

    /**
     * Per-interface broadcast probe results. Updated after every [broadcast] call and when
     * [start] binds. Only *changes* are emitted.
     */
    private val _interfaceStatus = MutableStateFlow<List<NetworkInterfaceStatus>>(emptyList())
    val interfaceStatus: StateFlow<List<NetworkInterfaceStatus>> = _interfaceStatus.asStateFlow()

    /** Local IPv4 address on the subnet of the most recently discovered device. */
    private val _lastServiceAddress = MutableStateFlow<String?>(null)
    val lastServiceAddress: StateFlow<String?> = _lastServiceAddress.asStateFlow()

    /** Most-recent IPv4 interfaces seen — used to map a device's source address back to a local one. */
    @Volatile
    private var lastInterfaces: List<Ipv4Interface> = emptyList()

    /** Local port of the discovery socket, or -1 when not running. */
    fun boundPort(): Int = socket?.localPort ?: -1

    fun start(): Boolean {
        return try {
            // Created unbound so reuseAddress can be set before bind; binding after the options
            // are set is what lets them take effect. The socket listens on the wildcard address at
            // port.
            val s = DatagramSocket(null).apply {
                try {
                    reuseAddress = true
                    broadcast = true
                    // Inside apply a bare `port` is DatagramSocket.getPort() (-1 while unconnected), not ours.
                    bind(InetSocketAddress(this@UdpDiscovery.port))
                } catch (e: Exception) {
                    this.close()
                    throw e
                }
            }
            socket = s
            // Snapshot taken at start so replies can be mapped before the first broadcast.
            lastInterfaces = interfaceEnumerator()
            // With empty results, every interface that has a broadcast address shows Pending until
            // the first broadcast.
            publishStatus(lastInterfaces, emptyMap())
            scope.launch { receiveLoop(s) }
            true
        } catch (_: Exception) { false }
    }

    fun isRunning(): Boolean = socket != null

    fun close() {
        // Closing the socket comes before cancelling, because a blocked receive() does not react
        // to cancellation; closing makes it throw, which ends receiveLoop.
        runCatching { socket?.close() }
        socket = null
        // Only the loops stop: the scope stays usable for a later listen()/start().
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Sends one discovery probe to the broadcast address of every IPv4 interface. Only when no
     * send succeeded, the limited broadcast 255.255.255.255 is tried as well.
     *
     * Results for each interface are saved to [_interfaceStatus] for UI diagnostics.
     */
    fun broadcast(): Boolean {
        val s = socket ?: return false
        val ifaces = interfaceEnumerator()
        lastInterfaces = ifaces
        // Unit 1, function 3, reading 29 registers from 0; receiveLoop rejects replies with fewer
        // than 29 registers, so these counts must stay in step.
        val probe = TalvifenModbus.buildRtuFrame(1, 3, TalvifenModbus.reqReadHolding(0, 29))
        val results = sendToTargets(broadcastTargets(ifaces)) { target ->
            s.send(DatagramPacket(probe, probe.size, target.broadcast, s.localPort))
        }
        // results is keyed by broadcast host address, the same key publishStatus looks up.
        val anyOk = results.values.any { it.first == DiscoverySendState.Ok }

        // Last resort: limited broadcast 255.255.255.255.
        val fallbackOk = if (!anyOk) {
            try {
                s.send(DatagramPacket(probe, probe.size, InetAddress.getByName("255.255.255.255"), s.localPort))
                true
            } catch (_: Exception) { false }
        } else false

        publishStatus(ifaces, results)
        return anyOk || fallbackOk
    }

    /**
     * Publishes the per-interface status, sorted by interface name: interfaces without a
     * broadcast address are skipped, the others take their send result or stay pending.
     *
     * Only emits when something actually changed.
     */
    internal fun publishStatus(
        interfaces: List<Ipv4Interface>,
        results: Map<String, Pair<DiscoverySendState, String>>,
    ) {
        val merged = interfaces.sortedBy { it.name }.map { iface ->
            val bcast = iface.broadcast
            val (state, detail) = when {
                bcast == null -> DiscoverySendState.Skipped to ""
                else -> results[bcast.hostAddress ?: ""] ?: (DiscoverySendState.Pending to "")
            }
            NetworkInterfaceStatus(
                name = iface.name,
                address = iface.address.hostAddress ?: "",
                prefixLength = iface.prefixLength,
                broadcast = bcast?.hostAddress,
                state = state,
                error = detail,
            )
        }
        if (_interfaceStatus.value != merged) _interfaceStatus.value = merged
    }

    /**
     * Tells the device at [host]:[port] where to connect its video service: writes [tcpPort]
     * and the ASCII-packed [tcpHost] to the registers from 514, then writes 3 to register 512.
     * The control socket is bound to [tcpHost] when possible.
     */
    override fun attach(host: String, port: Int, tcpHost: String, tcpPort: Int): Boolean = try {
        controlSocket(tcpHost).use { s ->
            val target = InetSocketAddress(InetAddress.getByName(host), port)
            val ascii = TalvifenModbus.packAscii(tcpHost, 16)
            // Register 514 takes tcpPort and registers 515..522 take the 16-char host. arraycopy
            // throws if ascii holds fewer than 8 values, and attach then returns false.
            val batch = IntArray(9)
            batch[0] = tcpPort
            System.arraycopy(ascii, 0, batch, 1, 8)
            val write = TalvifenModbus.buildRtuFrame(1, 16, TalvifenModbus.reqWriteMultipleRegisters(514, batch))
            s.send(DatagramPacket(write, write.size, target))
            // Sent after the address block, so register 512 is written only once the address
            // registers have been sent.
            val trigger = TalvifenModbus.buildRtuFrame(1, 6, TalvifenModbus.reqWriteSingleRegister(512, 3))
            s.send(DatagramPacket(trigger, trigger.size, target))
            true
        }
    } catch (_: Exception) { false }

    /** Writes 4 to register 512 of the device at [host]:[port]. */
    override fun detach(host: String, port: Int): Boolean = try {
        // Binds to the local address from the last discovery; null or empty falls back to any
        // address.
        controlSocket(_lastServiceAddress.value).use { s ->
            val target = InetSocketAddress(InetAddress.getByName(host), port)
            val clear = TalvifenModbus.reqWriteSingleRegister(512, 4)
            val frame = TalvifenModbus.buildRtuFrame(1, 6, clear)
            s.send(DatagramPacket(frame, frame.size, target))
            true
        }
    } catch (_: Exception) { false }

    /**
     * Unicast control socket, bound to [preferHost] when it is given and bindable,
     * otherwise to any local address.
     */
    private fun controlSocket(preferHost: String?): DatagramSocket {
        val s = DatagramSocket(null)
        if (!preferHost.isNullOrEmpty()) {
            val bound = runCatching { s.bind(InetSocketAddress(preferHost, 0)) }.isSuccess
            if (bound) return s
        }
        // A failed bind is ignored; send() binds an unbound socket to an ephemeral port.
        runCatching { s.bind(InetSocketAddress(0)) }
        return s
    }

    /** Local IPv4 address the system routes through to reach [host], or null. */
    override fun routeAddressTo(host: String, port: Int): String? = try {
        DatagramSocket().use { probe ->
            probe.connect(InetAddress.getByName(host), port) // UDP connect: no packet sent, just a route
            (probe.localAddress as? Inet4Address)?.hostAddress
        }
    } catch (_: Exception) { null }

    private suspend fun receiveLoop(s: DatagramSocket) {
        // Longer datagrams are truncated to 512 bytes. A full 29-register reply is 63 bytes in RTU
        // form (1 + 1 + 1 + 58 + 2 CRC).
        val buf = ByteArray(512)
        while (scope.isActive) {
            val pkt = DatagramPacket(buf, buf.size)
            try {
                s.receive(pkt)
            } catch (_: Exception) { break }
            // buf is reused on every iteration, so the received bytes are copied out before
            // parsing.
            val frame = pkt.data.copyOfRange(pkt.offset, pkt.offset + pkt.length)
            val rtu = TalvifenModbus.parseRtuFrame(frame) ?: continue
            val (unit, pdu) = rtu
            // Only a normal read-holding reply from unit 1 answers the probe.
            if (unit != 1 || pdu.isException || pdu.func != 3) continue
            val regs = TalvifenModbus.respReadRegisters(pdu.data) ?: continue
            // The size check also guards the register indexes used below, up to 26.
            if (regs.size < 29 || regs[0] != 22355) continue

            val count = regs[2]
            if (count !in 1..8) continue
            // Each text field spans 8 registers of 2 ASCII chars (16 chars): 3..10, 11..18 and
            // 19..26.
            val vendor   = TalvifenModbus.unpackAscii(regs.copyOfRange(3,  11), 16)
            val category = TalvifenModbus.unpackAscii(regs.copyOfRange(11, 19), 16)
            val label    = TalvifenModbus.unpackAscii(regs.copyOfRange(19, 27), 16)
            val deviceHost = pkt.address?.hostAddress ?: continue
            // Map the device's source address to the local interface that reaches it.
            val known = lastInterfaces.ifEmpty { interfaceEnumerator() }
            val localHost = selectLocalHost(deviceHost, known) ?: ""
            // An unmatched source address keeps the previous value rather than clearing it.
            if (localHost.isNotEmpty()) _lastServiceAddress.value = localHost
            // tryEmit never suspends. When the 16-slot buffer is full, the identity is dropped.
            _deviceDiscovered.tryEmit(DiscoveredIdentity(
                serialNumber = vendor, name = "", channelCount = regs[2],
                firmwareVersion = category, hardwareVersion = label,
                host = deviceHost, port = pkt.port,
                localHost = localHost))
        }
    }

    /**
     * First non-loopback IPv4 address of an interface that is up and not a loopback,
     * else "127.0.0.1".
     */
    override fun advertisedHost(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            if (interfaces != null) {
                for (ni in interfaces) {
                    if (!ni.isUp || ni.isLoopback) continue
                    val addrs = ni.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val a = addrs.nextElement()
                        if (a is Inet4Address && !a.isLoopbackAddress) {
                            // continue here resumes the address loop, not the interface loop.
                            return a.hostAddress ?: continue
                        }
                    }
                }
            }
        } catch (_: Exception) {}
        return "127.0.0.1"
    }
}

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
