/*
 * Identity and address data of one discovered device. localHost defaults to an empty string when
 * it is not supplied.
 */
package com.talvifen.hub.transport

data class DiscoveredIdentity(
    val serialNumber: String,
    val name: String,
    val channelCount: Int,
    val firmwareVersion: String,
    val hardwareVersion: String,
    val host: String,
    val port: Int,
    val localHost: String = "",
)
