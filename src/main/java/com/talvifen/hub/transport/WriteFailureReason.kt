package com.talvifen.hub.transport

/** Why a write did not complete. */
enum class WriteFailureReason {
    /** No ack within the deadline. */
    Timeout,
    /** The transport threw while writing. */
    Exception,
    /** No session for the device at all -- there was nowhere to write. */
    NoSession,
    /** A write of this exact setting is already in flight. */
    Busy,
}
