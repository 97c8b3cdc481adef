/*
 * Exception with the fixed message "modbus timeout" and no extra fields or cause.
 */
package com.talvifen.hub.transport

class ModbusTimeoutException : Exception("modbus timeout")
