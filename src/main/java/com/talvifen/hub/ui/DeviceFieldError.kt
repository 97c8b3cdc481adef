/*
 * Reasons a field commit is rejected, carried by DeviceFieldCommit.Rejected.
 */
package com.talvifen.hub.ui

internal enum class DeviceFieldError { InvalidAddress, Offline }
