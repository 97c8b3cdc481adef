/*
 * Passes hz to the activity's transport as the sample rate, if a transport exists.
 */
package com.talvifen.hub

 suspend fun updateSampleRate(activity: MainActivity, hz: Int) {
    activity.deviceTransport?.setSampleRate(hz)
}
