/*
 * Holds one device's fields; only peripheralIdentifierString is read-only, and upToDate starts
 * false.
 */
package com.seldavik.updater.activities

data class BluetoothDevice(
    var deviceType: String,
    var name: String,
    var version: String,
    var uuid: UInt,
    val peripheralIdentifierString: String,
    var upToDate: Boolean = false
)
