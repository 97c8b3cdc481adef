/*
 * Turns every string emitted on a flow into one increment of devicesVersion, ignoring the string
 * itself.
 */
package com.talvifen.hub

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

class DeviceChangedCollector(private val devicesVersion: MutableIntState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        devicesVersion.intValue++
    }
}
