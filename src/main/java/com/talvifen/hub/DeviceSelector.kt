/*
 * Selects device id on the activity's transport, if one exists.
 */
package com.talvifen.hub

 suspend fun chooseDevice(activity: MainActivity, id: String) {
    activity.deviceTransport?.selectDevice(id)
}
