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
    private var denied: String? = null
    private var pending: String? = null

    /** True (accepted - issue the request) only when [deviceName] has no request in flight and was not denied. */
    fun beginRequest(deviceName: String): Boolean {
        // Each field holds one name only, so this checks just the last pending and the last denied
        // device.
        if (pending == deviceName || denied == deviceName) return false
        // Accepting a request replaces any other pending device name.
        pending = deviceName
        return true
    }

    /** Must be called on every permission result for [deviceName] (grant OR deny). */
    fun onResult(deviceName: String, granted: Boolean) {
        if (pending == deviceName) pending = null
        if (granted) {
            // A grant lifts an earlier denial, so the device can be requested again.
            if (denied == deviceName) denied = null
        } else {
            // A denial replaces any earlier denied name.
            denied = deviceName
        }
    }

    /** Drop in-flight/denied state for devices no longer present, so a re-attach re-requests once. */
    fun retain(present: Set<String>) {
        pending?.let { if (it !in present) pending = null }
        denied?.let { if (it !in present) denied = null }
    }
}
