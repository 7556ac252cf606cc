/*
 * Keeps the device list and the firmware-popup state as Compose state in a ViewModel, and fakes
 * connecting and uploading with coroutines on viewModelScope. One progress number carries all
 * three outcomes: at or above 1 is done, below 0 is failed, and anything between is running. The
 * selected name and UUID must be set before startFirmwareUpload, because its failure check reads
 * them.
 */
package com.seldavik.updater.activities

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldavik.updater.ble.CANDevice
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BluetoothManager : ViewModel() {

    /**
     * Each property is snapshot state, so a composable that reads one recomposes when it is
     * reassigned; devices is swapped for a whole new list rather than edited.
     */
    var devices by mutableStateOf(emptyList<CANDevice>())
    var isFirmwareProgressPopupPresented by mutableStateOf(false)
    var isFirmwareConfirmationPopupPresented by mutableStateOf(false)
    var firmwareUpdateProgress by mutableStateOf(0.0f)
    var selectedCanDeviceUuid by mutableStateOf(0L)
    var selectedCanDeviceName by mutableStateOf("")
    var selectedCanDeviceVersionToInstall by mutableStateOf("")

    fun connectToDevice(device: BluetoothDevice) {
        println("Connecting to device: ${device.name} with UUID: ${device.uuid}")

        // The coroutine is cancelled along with the ViewModel, so if the ViewModel is cleared
        // during the 1.5 s wait, the list is never filled.
        viewModelScope.launch {
            // Simulate a connection delay
            delay(1500) // Simulate a 1.5-second connection process

            // After a successful connection, populate the devices list
            devices = listOf(
                CANDevice("MNGP2 STD: 158F", "STD", "MNGP2", "24.02.08.00", true, 20u, 1u, 0u, 0u, 1u, 1, null),
                CANDevice("MNGP2 STD: 158F", "STD", "MNGP2", "24.02.08.00", false, 20u, 1u, 0u, 0u, 2u, 2, null),
                CANDevice("MNGP2 STD: 158F", "STD", "MNGP2", "24.02.08.00", true, 20u, 1u, 0u, 0u, 3u, 3, null),
                CANDevice("MNGP2 STD: 158F", "STD", "MNGP2", "24.02.08.00", false, 20u, 1u, 0u, 0u, 4u, 4, null)
            )
            println("Devices populated after connection.")
        }
    }

    fun startFirmwareUpload() {
        println("Starting firmware upload for $selectedCanDeviceName (UUID: $selectedCanDeviceUuid)")
        isFirmwareProgressPopupPresented = true
        firmwareUpdateProgress = 0.001f // Start at a non-zero progress

        viewModelScope.launch {
            // Simulate firmware upload with progress
            while (firmwareUpdateProgress < 1.0f) {
                delay(100) // Simulate some work
                firmwareUpdateProgress += 0.01f // Increment progress
                // Failure happens only for the name "MNGP2" with UUID 2: starting from 0.001, it
                // takes 50 steps of 0.01 (about 5 s) to reach 0.501 and trip it.
                if (firmwareUpdateProgress >= 0.5f && selectedCanDeviceName == "MNGP2" && selectedCanDeviceUuid == 2L) {
                    // Example of a simulated failure condition
                    firmwareUpdateProgress = -1.0f // Indicate failure
                    break
                }
            }

            // The loop exits only at 1 or above, or through the failure break, which sets -1, so
            // exactly one of these branches prints.
            if (firmwareUpdateProgress >= 1.0f) {
                println("Firmware upload complete!")
            } else if (firmwareUpdateProgress < 0.0f) {
                println("Firmware upload failed!")
            }
        }
    }
}
