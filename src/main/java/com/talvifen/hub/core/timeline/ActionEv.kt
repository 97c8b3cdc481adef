/*
 * Records one on/off change of a device channel, stamped at creation by default.
 */
package com.talvifen.hub.core.timeline

data class ActionEv(val deviceId: String, val channelId: String, val on: Boolean, val elapsedSeconds: Double, val atMillis: Long = System.currentTimeMillis())
