/*
 * Operation value naming a device to connect to, with a Context attached.
 */
package com.seldavik.updater.ble

import android.bluetooth.BluetoothDevice
import android.content.Context

data class Connect(
    override val device: BluetoothDevice,
    val context: Context
) : BleOperationType()
