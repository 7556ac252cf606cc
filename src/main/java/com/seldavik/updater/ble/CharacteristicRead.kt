/*
 * Operation value asking to read one characteristic, identified by UUID.
 */
package com.seldavik.updater.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class CharacteristicRead(
    override val device: BluetoothDevice,
    val characteristicUuid: UUID
) : BleOperationType()
