/*
 * Hands each TCP connection emitted by the flow to the transport's onNetworkConnected without
 * inspecting it.
 */
package com.talvifen.hub

import com.talvifen.hub.transport.DeviceTransport
import com.talvifen.hub.transport.TcpConnection

import kotlinx.coroutines.flow.FlowCollector

/** 接受新 TCP 连接，作为链路交给运输层。 */
internal class NetworkConnectedCollector(
    private val transport: DeviceTransport,
) : FlowCollector<TcpConnection> {
    override suspend fun emit(value: TcpConnection) {
        transport.onNetworkConnected(value)
    }
}
