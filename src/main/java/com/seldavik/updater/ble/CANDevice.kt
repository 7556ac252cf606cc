/*
 * Holds one device's identity, version text and raw byte fields; upToDate is its only property
 * that can change after creation.
 */
package com.seldavik.updater.ble

data class CANDevice (
    val deviceType: String,
    val deviceVariant: String,
    val name: String,
    val version: String,
    var upToDate: Boolean,
    val deviceTypeByte: UByte,
    val deviceVariantByte: UByte,
    val spec: UByte,
    val canBusID: UByte,
    val uuid: UInt,
    val compose_uuid: Int,
    val versioninformation: String? = null,
    val compatible_versions: String? = null,
    val address: String = "",
)
{

}
