package com.talvifen.hub.transport

import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * TCP server that accepts client connections. Each accepted client
 * is emitted as a [TcpConnection] on [connections].
 */
class TcpServerTransport(private val port: Int = 5000, framing: TcpFraming = TcpFraming.Rtu) {

    @Volatile
    private var server: ServerSocket? = null

    /** Applied to connections accepted after this is set (esp. before [listen]). */
    @Volatile
    var framing: TcpFraming = framing

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _connections = MutableSharedFlow<TcpConnection>(extraBufferCapacity = 8)
    val connections: SharedFlow<TcpConnection> = _connections.asSharedFlow()

    /**
     * Returns false when binding fails, such as the port being in use.
     */
    fun listen(): Boolean = try {
        val s = ServerSocket(port)
        server = s
        scope.launch { acceptLoop(s) }
        true
    } catch (e: IOException) {
        false
    }

    val isListening: Boolean get() = server != null

    fun boundPort(): Int = server?.localPort ?: -1

    fun close() {
        // Closing the socket first makes the blocking accept() throw and end the loop; cancelling
        // the scope alone cannot interrupt accept().
        runCatching { server?.close() }
        server = null
        // Only the loops stop: the scope stays usable for a later listen()/start().
        scope.coroutineContext.cancelChildren()
    }

    private suspend fun acceptLoop(s: ServerSocket) {
        while (scope.isActive) {
            val socket = try {
                s.accept()
            } catch (e: Exception) {
                break // closed or fatal
            }
            // Framing is read per accepted client, so a later change affects only later
            // connections. tryEmit never suspends the loop; a connection is delivered only to
            // collectors already subscribed, and one that none takes is closed.
            if (_connections.subscriptionCount.value == 0 || !_connections.tryEmit(TcpConnection(socket, framing = framing))) {
                runCatching { socket.close() }
            }
        }
    }
}
