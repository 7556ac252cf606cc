/*
 * Lists, in declaration order, the discovery steps (bus ID, UUID, two name parts, firmware
 * version), the firmware-transfer stages, and the idle and done states.
 */
package com.seldavik.updater.ble

enum class CanState {
    canDiscoveryGetBusID,
    canDiscoveryGetUUID,
    canDiscoveryGetName1,
    canDiscoveryGetName2,
    canDiscoveryGetFirmwareVersion,
    canFirmwareTransferRequestSlot,
    canFirmwareTransferRequestSlotResponse,
    canFirmwareTransferHeaderResponse,
    canFirmwareTransferSendBlock,
    canIdle,
    canDiscoveryDone
}
