/*
 * Lists the phases a Bluetooth link passes through, from not started, through scanning and
 * connecting, to idle.
 */
package com.seldavik.updater.ble

enum class BluetoothState{
    bluetoothNotStared,
    bluetoothScanning,
    bluetoothFoundNothing,
    bluetoothFoundDevice,
    bluetoothConnecting,
    bluetoothConnected,
    bluetoothConnectedCollectingCANInfo,
    bluetoothConnectedDoingFirmwareUpdate,
    bluetoothDisconnected,
    bluetoothIdle
}
