/*
 * Immutable power on/off event carrying a device id, channel id and state.
 */
package com.talvifen.hub.core

data class PowerEv(val deviceId: String, val channelId: String, val on: Boolean)
