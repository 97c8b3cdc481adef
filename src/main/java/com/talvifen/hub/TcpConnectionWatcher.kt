/*
 * Collects the TCP server's connection flow for as long as the calling coroutine runs and routes
 * each connection through NetworkConnectedCollector.
 */
package com.talvifen.hub

import com.talvifen.hub.transport.DeviceTransport
import com.talvifen.hub.transport.TcpServerTransport

/** 监听新 TCP 连接并交给运输层。 */
internal class TcpConnectionWatcher(
    private val tcpServer: TcpServerTransport,
    private val transport: DeviceTransport,
) {
    suspend operator fun invoke() {
        tcpServer.connections.collect(NetworkConnectedCollector(transport))
    }
}
