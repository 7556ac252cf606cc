/*
 * Manages one Android Bluetooth LE GATT client connection. connectToDevice opens a link by
 * address. The shared gattCallback stores the handle on connect, posts service discovery to the
 * main thread, and closes and clears the handle on disconnect. Read, write and notification calls
 * look up a characteristic on the stored handle using service and characteristic UUID strings, and
 * they only start the operation. Results arrive later in the callback, where they are logged and
 * notifications are passed to the registered listener. Every operation checks runtime permissions
 * first, and close releases the handle so later calls find none.
 */
package com.seldavik.updater.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission
import androidx.core.app.ActivityCompat

import java.util.UUID

class BleManager(private val context: Context) {

    /**
     * Resolved on first access from the system Bluetooth service. It is null when the device has
     * no Bluetooth adapter, and connectToDevice checks for that before anything else.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    /**
     * The single GATT handle that all operations act on. connectToDevice and the connected
     * callback set it; the disconnected callback and close clear it. While it is null, read, write
     * and notification calls do nothing beyond logging.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Bound to the main looper, so service discovery runs on the main thread rather than inside
     * the GATT callback that reported the connection.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * One callback shared by every connection this instance makes. Apart from storing and clearing
     * the handle and forwarding notifications, each override only logs.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            val deviceAddress = gatt?.device?.address

            // Only the connected and disconnected states take action. Other state values match no
            // branch, and the status argument is not consulted.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i("BLE_MANAGER", "Connected to GATT server on $deviceAddress.")
                    this@BleManager.bluetoothGatt = gatt // Store the connected GATT object
                    // Discover services now that we are connected
                    handler.post {
                        // Permissions are checked again inside the posted task, because they can
                        // change between connecting and the moment this runs.
                        if (hasRequiredPermissions()) {
                            bluetoothGatt?.discoverServices()
                        } else {
                            Log.e("BLE_MANAGER", "Missing Bluetooth permissions for service discovery on $deviceAddress.")
                        }
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i("BLE_MANAGER", "Disconnected from GATT server on $deviceAddress.")
                    // Closing here frees the client slot the platform holds for this connection.
                    // The field is then cleared, so later operations see no connection.
                    gatt?.close()
                    this@BleManager.bluetoothGatt = null
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("BLE_MANAGER", "Services discovered for ${gatt?.device?.address}:")
                gatt?.services?.forEach { service ->
                    Log.i("BLE_MANAGER", "  Service UUID: ${service.uuid}")
                    // Each characteristic is logged with its property bit mask. For example, 10
                    // means read (0x02) plus write (0x08).
                    service.characteristics.forEach { characteristic ->
                        Log.i("BLE_MANAGER", "    Characteristic UUID: ${characteristic.uuid}, Properties: ${characteristic.properties}")
                    }
                }
            } else {
                Log.w("BLE_MANAGER", "onServicesDiscovered received error: $status for ${gatt?.device?.address}")
            }
        }

        // Callback for when a characteristic is read (for Android 13+ preferred API)
        @RequiresApi(Build.VERSION_CODES.TIRAMISU)
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, value, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("BLE_MANAGER", "Characteristic ${characteristic.uuid} read value: ${value.toHexString()} for ${gatt.device.address}")
            } else {
                Log.w("BLE_MANAGER", "Characteristic read failed for ${characteristic.uuid}, status: $status")
            }
        }

        // Deprecated callback for when a characteristic is read (for Android versions prior to 13)
        @Deprecated("Used for Android versions prior to 13 (API 33)")
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            // The SDK guard keeps this overload from acting on API 33 and later, where the
            // byte-array overload handles the read, so each read is reported once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // Only handle on older versions
                if (status == BluetoothGatt.GATT_SUCCESS && characteristic != null) {
                    Log.i("BLE_MANAGER", "Characteristic ${characteristic.uuid} read value: ${characteristic.value?.toHexString()} for ${gatt?.device?.address}")
                } else {
                    Log.w("BLE_MANAGER", "Characteristic read failed for ${characteristic?.uuid}, status: $status")
                }
            }
        }

        // Callback for when a characteristic is written
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("BLE_MANAGER", "Characteristic ${characteristic?.uuid} written successfully to ${gatt?.device?.address}")
            } else {
                Log.w("BLE_MANAGER", "Characteristic write failed for ${characteristic?.uuid}, status: $status")
            }
        }

        // Callback for when characteristic with notifications enabled changes value (for Android 13+ preferred API)
        @RequiresApi(Build.VERSION_CODES.TIRAMISU)
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            super.onCharacteristicChanged(gatt, characteristic, value)
            Log.i("BLE_MANAGER", "Notification for ${characteristic.uuid} on ${gatt.device.address}: ${value.toHexString()}")
            // The listener runs directly on the callback's thread rather than through the handler,
            // so it cannot assume it is on the main thread.
            onCharacteristicNotificationListener?.invoke(characteristic, value)
        }

        // Deprecated callback for when characteristic with notifications enabled changes value (for Android versions prior to 13)
        @Deprecated("Used for Android versions prior to 13 (API 33)")
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            // As with reads, this overload handles events only below API 33. The value comes from
            // the characteristic object, and the null check is what lets the non-null assertions
            // below hold.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // Only handle on older versions
                if (characteristic != null && characteristic.value != null) { // Ensure non-null
                    Log.i("BLE_MANAGER", "Notification for ${characteristic.uuid} on ${gatt?.device?.address}: ${characteristic.value!!.toHexString()}")
                    onCharacteristicNotificationListener?.invoke(characteristic, characteristic.value!!)
                }
            }
        }

        // Callback for descriptor write (e.g., CCCD for notifications)
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only successful writes to the client configuration descriptor are reported. An
                // indication-enable value matches neither branch below and is not logged.
                if (descriptor != null && descriptor.uuid == CCCD_UUID) {
                    if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        Log.i("BLE_MANAGER", "Notifications ENABLED for characteristic: ${descriptor.characteristic.uuid} on ${gatt?.device?.address}")
                    } else if (descriptor.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        Log.i("BLE_MANAGER", "Notifications DISABLED for characteristic: ${descriptor.characteristic.uuid} on ${gatt?.device?.address}")
                    }
                }
            } else {
                Log.w("BLE_MANAGER", "Descriptor write failed for ${descriptor?.uuid}, status: $status on ${gatt?.device?.address}")
            }
        }

    }

    // Listener that receives characteristic notifications
    private var onCharacteristicNotificationListener: ((BluetoothGattCharacteristic, ByteArray) -> Unit)? = null

    /**
     * Only one listener is held at a time. A new listener or null replaces the old one from the
     * next notification onward.
     */
    fun setOnCharacteristicNotificationListener(listener: ((BluetoothGattCharacteristic, ByteArray) -> Unit)?) {
        this.onCharacteristicNotificationListener = listener
    }

    /**
     * On API 31 (S) and later this needs BLUETOOTH_CONNECT, BLUETOOTH_SCAN and
     * ACCESS_FINE_LOCATION. Below API 31 the last clause short-circuits to true, so on API 30, for
     * example, only BLUETOOTH and BLUETOOTH_ADMIN are checked.
     */
    private fun hasRequiredPermissions(): Boolean {
        return ActivityCompat.checkSelfPermission(
            context,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH
        ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    context,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.BLUETOOTH_ADMIN
                ) == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)
    }
    // --- Connection and Disconnection ---

    @RequiresPermission(
        allOf = [
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH
        ]
    )
    /**
     * Returns after logging when the adapter is missing, permissions are absent or the address is
     * malformed. Otherwise it starts a connection whose outcome is reported through gattCallback.
     */
    fun connectToDevice(deviceAddress: String) {
        if (bluetoothAdapter == null) {
            Log.w("BLE_MANAGER", "BluetoothAdapter not initialized.")
            return
        }
        if (!hasRequiredPermissions()) {
            Log.e("BLE_MANAGER", "Missing Bluetooth permissions to connect. Request them first.")
            return
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address. It is caught
        // and turned into null, so the check below handles both cases.
        val device: BluetoothDevice? = try {
            bluetoothAdapter?.getRemoteDevice(deviceAddress)
        } catch (e: IllegalArgumentException) {
            Log.e("BLE_MANAGER", "Invalid Bluetooth address: $deviceAddress", e)
            null
        }

        if (device == null) {
            Log.w("BLE_MANAGER", "Device not found with address $deviceAddress. Unable to connect.")
            return
        }

        Log.i("BLE_MANAGER", "Attempting to connect to device: ${device.address}")
        // An earlier connection is released first, so its client slot is not held on to. The new
        // handle is stored at once so disconnect and close can act on a connection that is still
        // pending.
        bluetoothGatt?.close()
        // autoConnect false requests a direct connection attempt, and TRANSPORT_LE selects the
        // low-energy transport on dual-mode devices.
        bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    @RequiresPermission(
        allOf = [
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH
        ]
    )
    /**
     * Unlike the other operations, a permission failure here only logs, and the disconnect is
     * still attempted. The handle stays set until the disconnected callback closes and clears it.
     */
    fun disconnect() {
        if (!hasRequiredPermissions()) {
            Log.e("BLE_MANAGER", "Missing Bluetooth permissions for disconnect.")
        }
        bluetoothGatt?.disconnect()
        // The disconnect will be confirmed by onConnectionStateChange
    }

    // --- GATT Operations (Read/Write/Notify) ---

    @RequiresPermission(
        allOf = [
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH
        ]
    )
    /**
     * Only starts the read; the value arrives in onCharacteristicRead. A malformed UUID string
     * makes UUID.fromString throw IllegalArgumentException, which nothing here catches, so it
     * reaches the caller.
     */
    fun readCharacteristic(serviceUUIDString: String, characteristicUUIDString: String) {
        if (!hasRequiredPermissions()) {
            Log.e("BLE_MANAGER", "Missing Bluetooth permissions for readCharacteristic.")
            return
        }

        val serviceUUID = UUID.fromString(serviceUUIDString)
        val characteristicUUID = UUID.fromString(characteristicUUIDString)

        val characteristic = bluetoothGatt
            ?.getService(serviceUUID)
            ?.getCharacteristic(characteristicUUID)

        // The property mask decides readability. With properties 0x0A, masking with 0x02 gives
        // 0x02, which is above zero, so the read starts. A missing handle, service or
        // characteristic yields null and takes the else branch.
        if (characteristic != null && characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ > 0) {
            // Comparing with true treats both a false return and a null handle as failure to
            // start.
            val success = bluetoothGatt?.readCharacteristic(characteristic) == true
            if (!success) {
                Log.w("BLE_MANAGER", "Failed to initiate read for characteristic: ${characteristic.uuid}")
            }
        } else {
            Log.w("BLE_MANAGER", "Characteristic $characteristicUUIDString not found or not readable in service $serviceUUIDString.")
        }
    }

    @RequiresPermission(
        allOf = [
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH
        ]
    )
    /**
     * Either write property is accepted, and writeType picks the mode, such as
     * WRITE_TYPE_NO_RESPONSE for write-without-response. The outcome arrives in
     * onCharacteristicWrite.
     */
    fun writeCharacteristic(serviceUUIDString: String, characteristicUUIDString: String, data: ByteArray, writeType: Int = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
        if (!hasRequiredPermissions()) {
            Log.e("BLE_MANAGER", "Missing Bluetooth permissions for writeCharacteristic.")
            return
        }

        val serviceUUID = UUID.fromString(serviceUUIDString)
        val characteristicUUID = UUID.fromString(characteristicUUIDString)

        val characteristic = bluetoothGatt
            ?.getService(serviceUUID)
            ?.getCharacteristic(characteristicUUID)

        if (characteristic != null && characteristic.properties and
            (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {

            // The value and write type are set on the characteristic object before the call,
            // because writeCharacteristic(characteristic) sends what that object holds.
            characteristic.value = data // Set the value for the characteristic
            characteristic.writeType = writeType // Set the write type
            val success = bluetoothGatt?.writeCharacteristic(characteristic) == true

            if (!success) {
                Log.w("BLE_MANAGER", "Failed to initiate write for characteristic: ${characteristic.uuid}")
            }
        } else {
            Log.w("BLE_MANAGER", "Characteristic $characteristicUUIDString not found or not writable in service $serviceUUIDString.")
        }
    }

    /**
     * Enables or disables notifications/indications for a given characteristic.
     * This will write to the Client Characteristic Configuration Descriptor (CCCD).
     */

    fun enableNotifications(serviceUUIDString: String, characteristicUUIDString: String) {
        toggleNotifications(serviceUUIDString, characteristicUUIDString, true)
    }

    fun disableNotifications(serviceUUIDString: String, characteristicUUIDString: String) {
        toggleNotifications(serviceUUIDString, characteristicUUIDString, false)
    }

    @RequiresPermission(
        allOf = [
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH
        ]
    )
    /**
     * Order matters. The local subscription is set before the descriptor write, so values the
     * peripheral sends once subscribed are already routed to gattCallback. Any failed step returns
     * without trying the next.
     */
    private fun toggleNotifications(serviceUUIDString: String, characteristicUUIDString: String, enable: Boolean) {
        if (bluetoothGatt == null) {
            Log.w("BLE_MANAGER", "BluetoothGatt not initialized. Cannot ${if (enable) "enable" else "disable"} notifications.")
            return
        }
        if (!hasRequiredPermissions()) {
            Log.e("BLE_MANAGER", "Missing Bluetooth permissions for ${if (enable) "enable" else "disable"}Notifications.")
            return
        }

        val serviceUUID = UUID.fromString(serviceUUIDString)
        val characteristicUUID = UUID.fromString(characteristicUUIDString)

        val characteristic: BluetoothGattCharacteristic? = bluetoothGatt
            ?.getService(serviceUUID)
            ?.getCharacteristic(characteristicUUID)

        if (characteristic == null) {
            Log.w("BLE_MANAGER", "Characteristic $characteristicUUIDString not found in service $serviceUUIDString.")
            return
        }

        // Check if notify or indicate properties are available
        val notifySupported = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0
        // Notify is bit 0x10 and indicate is bit 0x20 of the property mask, so properties 0x30
        // support both.
        val indicateSupported = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE > 0

        if (!notifySupported && !indicateSupported) {
            Log.w("BLE_MANAGER", "Characteristic ${characteristic.uuid} does not support notifications or indications.")
            return
        }

        // Step 1: Set client-side notification setting (local notification)
        val setNotificationSuccess = bluetoothGatt?.setCharacteristicNotification(characteristic, enable) == true
        // When the local subscription fails, the descriptor is never written, so the peripheral is
        // not asked to change what it sends.
        if (!setNotificationSuccess) {
            Log.e("BLE_MANAGER", "Failed to ${if (enable) "enable" else "disable"} local notification for characteristic ${characteristic.uuid}.")
            return
        }

        // Step 2: Write to the Client Characteristic Configuration Descriptor (CCCD) to notify the server
        val descriptor = characteristic.getDescriptor(CCCD_UUID)
        // Without the configuration descriptor, the local setting made above stays in place, but
        // the peripheral is never told to start or stop sending.
        if (descriptor == null) {
            Log.e("BLE_MANAGER", "CCCD not found for characteristic ${characteristic.uuid}. Cannot ${if (enable) "enable" else "disable"} server-side notifications.")
            return
        }

        // Notify wins when both are supported. With properties 0x30 the enable value for
        // notifications is written, with 0x20 alone the indication value is written, and disabling
        // always writes the disable value.
        val valueToWrite: ByteArray = when {
            enable -> when {
                notifySupported -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                indicateSupported -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                else -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE // Should not happen based on initial check
            }
            else -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }
        Log.i("BLE_MANAGER", "Writing to CCCD for ${characteristic.uuid} to ${if (enable) "enable" else "disable"} notifications. Value: ${valueToWrite.toHexString()}")

        // Both branches set descriptor.value and call writeDescriptor(descriptor). The outcome
        // arrives in onDescriptorWrite, which reads that same value back to decide what to log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            descriptor.value = valueToWrite // Assign the byte array to the descriptor object
            val success = bluetoothGatt?.writeDescriptor(descriptor) // Write the descriptor object
            if (success != true) { // Check if writeDescriptor failed
                Log.e("BLE_MANAGER", "Failed to initiate descriptor write for CCCD on characteristic ${characteristic.uuid}")
            }

        } else {
            // For Android versions prior to Tiramisu (API 33)
            // This uses the deprecated writeDescriptor(descriptor) which relies on descriptor.value
            descriptor.value = valueToWrite // Set the value on the descriptor object
            val success = bluetoothGatt?.writeDescriptor(descriptor)
            if (success != true) {
                Log.e("BLE_MANAGER", "Failed to initiate descriptor write for CCCD on characteristic ${characteristic.uuid}")
            }
        }
    }


    @RequiresPermission(
        allOf = [
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH
        ]
    )
    /**
     * Closes even when permissions are missing, only logging the fact. Clearing the field makes
     * every later operation see no connection until connectToDevice runs again.
     */
    fun close() {
        if (!hasRequiredPermissions() && bluetoothGatt != null) {
            Log.w("BLE_MANAGER", "Missing Bluetooth permissions but attempting to close GATT connection.")
        }
        bluetoothGatt?.close()
        bluetoothGatt = null
    }
}
