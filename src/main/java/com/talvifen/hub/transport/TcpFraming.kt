package com.talvifen.hub.transport

import java.util.Locale

/**
 * How Modbus TCP bytes are packed on the socket.
 *
 * - [Rtu]: raw RTU frames streamed over TCP ("Modbus RTU over TCP"), no MBAP header.
 * - [Mbap]: standard Modbus TCP with the 7-byte MBAP header.
 */
enum class TcpFraming {
    Rtu,
    Mbap;

    companion object {
        /**
         * Only "mbap", ignoring case and surrounding spaces, selects Mbap; null or anything else
         * means Rtu.
         */
        fun fromPreference(value: String?): TcpFraming =
            when (value?.trim()?.lowercase(Locale.ROOT)) {
                "mbap" -> Mbap
                else -> Rtu
            }
    }
}
