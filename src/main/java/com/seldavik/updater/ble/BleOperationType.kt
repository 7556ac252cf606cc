/*
 * Describes one Bluetooth LE request as a value. Each subclass names its target device, an action
 * enum for its kind, and the parameters that kind needs, such as service and characteristic UUIDs
 * or the write data and type.
 */
package com.seldavik.updater.ble

import android.bluetooth.BluetoothDevice

import java.util.UUID

/**
 * Only ScanAdapter allows a null device; every other subclass narrows device to non-null.
 */
sealed class BleOperationType {
    abstract val device: BluetoothDevice?

    data class ScanAdapter(
        override val device: BluetoothDevice?, // Scan operations might not target a specific device
        val action: ScanAction
    ) : BleOperationType()

    data class Connect(
        override val device: BluetoothDevice,
        val action: ConnectAction,
        val autoConnect: Boolean = false // Specific to connect operations
    ) : BleOperationType()

    data class ReadCharacteristic(
        override val device: BluetoothDevice,
        val serviceUuid: UUID,
        val characteristicUuid: UUID,
        val action: ReadAction
    ) : BleOperationType()

    data class WriteCharacteristic(
        override val device: BluetoothDevice,
        val serviceUuid: UUID,
        val characteristicUuid: UUID,
        val data: ByteArray,
        val writeType: Int,
        val action: WriteAction
    ) : BleOperationType()

    /**
     * The NotifyAction and the enable flag are separate fields. Neither is derived from the other,
     * so a caller sets both.
     */
    data class EnableNotify(
        override val device: BluetoothDevice,
        val serviceUuid: UUID,
        val characteristicUuid: UUID,
        val action: NotifyAction,
        val enable: Boolean = true // Default to enabling, but allows for disabling
    ) : BleOperationType()
}

enum class ScanAction { START_SCAN, STOP_SCAN }
enum class ConnectAction { CONNECT, DISCONNECT, AUTO_CONNECT }
enum class ReadAction { READ }
enum class WriteAction { WRITE }
enum class NotifyAction { ENABLE, DISABLE }
