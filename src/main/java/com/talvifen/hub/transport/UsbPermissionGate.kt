package com.talvifen.hub.transport

/**
 * Per-device accounting that allows at most ONE accepted permission
 * request per device: a device with a request in flight, or one that was
 * denied, is not requested again.
 *
 * Discipline that keeps it correct:
 *  - call [onResult] on EVERY permission result, so a device never stays
 *    wedged in-flight;
 *  - call [retain] on every enumeration pass so in-flight/denied entries
 *    are dropped only when the device is gone.
 */
class UsbPermissionGate {
    private val denied = mutableSetOf<String>()
    private val pending = mutableSetOf<String>()

    /** True (accepted - issue the request) only when [deviceName] has no request in flight and was not denied. */
    fun beginRequest(deviceName: String): Boolean {
        // Each field holds every pending or denied device, so all of them are checked.
        if (deviceName in pending || deviceName in denied) return false
        // Accepting a request adds the device to the pending ones.
        pending.add(deviceName)
        return true
    }

    /** Must be called on every permission result for [deviceName] (grant OR deny). */
    fun onResult(deviceName: String, granted: Boolean) {
        pending.remove(deviceName)
        if (granted) {
            // A grant lifts an earlier denial, so the device can be requested again.
            denied.remove(deviceName)
        } else {
            // A denial is kept alongside any earlier denied names.
            denied.add(deviceName)
        }
    }

    /** Drop in-flight/denied state for devices no longer present, so a re-attach re-requests once. */
    fun retain(present: Set<String>) {
        pending.retainAll(present)
        denied.retainAll(present)
    }
}
