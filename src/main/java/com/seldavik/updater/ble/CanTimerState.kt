/*
 * Timer states named after most CanState steps, plus idle, set-filter, remove-filter and
 * transfer-done states, with no attached data.
 */
package com.seldavik.updater.ble

enum class CanTimerState {
    canTimerIdle,
    canTimerDiscoveryGetUUID,
    canTimerDiscoveryGetName1,
    canTimerDiscoveryGetName2,
    canTimerDiscoveryGetFirmwareVersion,
    canTimerFirmwareTransferRequestSlot,
    canTimerFirmwareTransferRequestSlotResponse,
    canTimerFirmwareTransferHeaderResponse,
    canTimerFirmwareTransferSendBlock,
    canTimerSetFilter,
    canTimerRemoveFilter,
    canTimerFirmwareTransferDone
}
