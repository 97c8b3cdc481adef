/*
 * Copies the activity's current sample rate to the transport once per call, so later changes need
 * another call.
 */
package com.talvifen.hub

import com.talvifen.hub.transport.DeviceTransport

/** 把 sampleRateState 的采样率同步到运输层。 */
internal class SampleRateSync(
    private val transport: DeviceTransport,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        transport.setSampleRate(activity.sampleRateState.value)
    }
}
