/*
 * Carries an integer code; code 2 gives the message "modbus exception 2".
 */
package com.talvifen.hub.transport

class ModbusException(val code: Int) : Exception("modbus exception $code")
