package com.talvifen.hub.transport

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** A link that carries Modbus transactions. */
interface ModbusLink {
    /** Signals that the link has closed. The default never emits. */
    val closed: SharedFlow<Unit>
        get() = neverClosed

    /**
     * func is the Modbus function code; pduData follows it.
     */
    suspend fun transact(func: Int, pduData: ByteArray): ByteArray

    val isOpen: Boolean

    /**
     * With the default `closed`, collectors get no signal when this is called.
     */
    fun close()

    private companion object {
        // One shared, never-emitting flow backs every link that doesn't
        // override `closed`.
        val neverClosed: SharedFlow<Unit> = MutableSharedFlow<Unit>(replay = 1).asSharedFlow()
    }
}
