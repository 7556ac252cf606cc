package com.seldavik.updater.activities

/**
 * Plain value holder; equality and copy come from the data class, so two scans with identical
 * fields compare equal.
 */
data class BluetoothDevice(
    val deviceType: String,
    val name: String,
    val version: String,
    val uuid: Long,
    val peripheralIdentifierString: String
)
