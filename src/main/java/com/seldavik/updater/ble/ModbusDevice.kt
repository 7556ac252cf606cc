package com.seldavik.updater.ble

/**
 * The device chosen for an update, as the confirmation popup shows it.
 */
data class ModbusDevice(
    val name: String,
    val latest_firmware_version: String
)
