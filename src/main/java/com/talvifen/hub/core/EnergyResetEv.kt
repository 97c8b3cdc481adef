/*
 * Identifies which channel on which device an energy reset applies to.
 */
package com.talvifen.hub.core

data class EnergyResetEv(val deviceId: String, val channelId: String)
