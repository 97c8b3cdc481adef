package com.talvifen.hub.transport

/** Events reported while upgrading a device's firmware. */
sealed class FirmwareUpgradeEvent {
    /**
     * Every subclass overrides this, so any event can be attributed to its device without first
     * matching on the event type.
     */
    abstract val deviceId: String

    /** Upload progress in bytes. */
    data class Progress(
        override val deviceId: String,
        val sent: Long,
        val total: Long,
    ) : FirmwareUpgradeEvent()

    /** Waiting for the device to reconnect. */
    data class AwaitingReconnect(override val deviceId: String) : FirmwareUpgradeEvent()

    /** Firmware version reported by the device, checked against the expected one. */
    data class Confirmed(
        override val deviceId: String,
        val ok: Boolean,
        val actualVersion: String,
        val expectedVersion: String,
    ) : FirmwareUpgradeEvent()

    /** Terminal state for one device. */
    data class Finished(
        override val deviceId: String,
        val ok: Boolean,
        val message: String = "",
    ) : FirmwareUpgradeEvent()
}
