/*
 * Forwards a device selection to the transport, if the activity has one.
 */
package com.talvifen.hub

suspend fun MainActivity.selectDeviceOnTransport(id: String) {
    deviceTransport?.selectDevice(id)
}
