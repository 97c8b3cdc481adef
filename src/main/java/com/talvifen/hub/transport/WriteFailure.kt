package com.talvifen.hub.transport

/** A write that did not complete. */
data class WriteFailure(
    val deviceId: String,
    val channelId: String?,
    val kind: WriteKind,
    /** True if the hub asked for ON, false if OFF. */
    val requestedOn: Boolean,
    val reason: WriteFailureReason,
)
