/*
 * Operation value describing a characteristic write with its write type and payload. equals and
 * hashCode are overridden because a data class compares ByteArray fields by reference. Here,
 * payloads with the same bytes give equal operations, and contentHashCode keeps equal objects
 * hashing alike.
 */
package com.seldavik.updater.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class CharacteristicWrite(
    override val device: BluetoothDevice,
    val characteristicUuid: UUID,
    val writeType: Int,
    val payload: ByteArray
) : BleOperationType() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CharacteristicWrite

        if (device != other.device) return false
        if (characteristicUuid != other.characteristicUuid) return false
        if (writeType != other.writeType) return false
        if (!payload.contentEquals(other.payload)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + characteristicUuid.hashCode()
        result = 31 * result + writeType
        result = 31 * result + payload.contentHashCode()
        return result
    }
}
