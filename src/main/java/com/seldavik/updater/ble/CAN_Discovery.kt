/*
 * Runs the app side of CAN device discovery and the start of a firmware upload over a Bluetooth
 * link, as extension functions on theBluetoothManager that share its fields and the file-level
 * variables below. canDiscovery receives every incoming CanPacket and branches on canState: in the
 * bus-ID state it waits for a register 1008 broadcast from a known device type, then takes that
 * one device through UUID, first-name, second-name and firmware-version requests, each sent by
 * sendDiscoveryPacket and resent when didTimeout is set. When the version arrives, addToList turns
 * the collected fields into a CANDevice and the state goes back to waiting for broadcasts.
 * startFirmwareUpload asks for an upload slot and leaves its replies to the slot and header
 * branches of the same dispatcher.
 */
package com.seldavik.updater.ble

import android.util.Log
import kotlin.math.ceil

/**
 * Counts register 1008 replies from bus IDs at or above 0x7f while canState is the bus-ID state;
 * nothing else in the shown code changes it.
 */
var InitialStateCount = 0
/**
 * Set by checkDiscoveryTimer and cleared by resetDiscoveryTimer; canDiscovery reads it only in the
 * collecting states, to resend the pending request.
 */
var didTimeout = false
/**
 * Set by resetDiscoveryTimer to ceil(4 * interval) + 1, or to 0 when the interval is not positive.
 */
var canDiscoveryTimer = 0

/**
 * Keyed by device type byte, then variant byte; addToList looks variants up only when they are
 * above zero, so the 0 entries are never read there.
 */
val variant_names = mapOf (
    0x2b.toByte() to mapOf(0.toByte() to "RESERVED", 1.toByte() to "90", 2.toByte() to "120"),  // Hawkes Bay
    0x14.toByte() to mapOf(0.toByte() to "RESERVED", 1.toByte() to "std"),  // MNGP2
    0x2c.toByte() to mapOf(0.toByte() to "RESERVED", 1.toByte() to "200"),  // Barcelona
    0x30.toByte() to mapOf(0.toByte() to "RESERVED", 1.toByte() to "re", 2.toByte() to "rv"),  // Rosie RE RV
    0x31.toByte() to mapOf(0.toByte() to "RESERVED", 1.toByte() to "re", 2.toByte() to "rv"),  // Little Rosie RE RV
    0x2a.toByte() to mapOf(0.toByte() to "RESERVED", 1.toByte() to "TBD"),  // B17
    0x3c.toByte() to mapOf(0.toByte() to "RESERVED", 1.toByte() to "TBD")  // B17
)

/**
 * Maps a device type byte to its display name; its keys also decide which broadcasts canDiscovery
 * will follow up. The types 0x1b, 0x0b and 0x2e have no entry in variant_names, so a nonzero
 * variant for them yields an empty variant name.
 */
val deviceTypes = mapOf(
    0x30.toByte() to "Rosie",  // 48
    0x31.toByte() to "Little Rosie",  // 49
    0x2b.toByte() to "Hawke's Bay",  // 43
    0x1b.toByte() to "Hawke's Bay Old",  // 27
    0x2c.toByte() to "Barcelona",  // 44
    0x14.toByte() to "MNGP2",  // 20
    0x0b.toByte() to "Combox",  // 11
    0x2e.toByte() to "Classic",  // 46
    0x2a.toByte() to "B17mppt",  // 42
    0x3c.toByte() to "B17inv",   // 60
)

fun theBluetoothManager.checkDiscoveryTimer () {
    // Raises the flag unconditionally; the resend happens only when canDiscovery next handles a
    // packet in a collecting state.
    didTimeout = true
}

fun theBluetoothManager.checkBusID (busID: UByte) {
    // Keeps each bus ID once, so a repeated ID leaves the list unchanged.
    if (!theBluetoothManager.foundBusIDs.contains(busID)) {
        theBluetoothManager.foundBusIDs.add(busID)
    }
}

fun theBluetoothManager.resetDiscoveryTimer(interval: Double) {
    canDiscoveryTimer = 0
    didTimeout = false
    // The small threshold treats 0.0 as "stop": the count stays 0 and didTimeout stays cleared, so
    // no retry happens. For 0.5 the count is ceil(2.0) + 1 = 3, and for 1.0 it is 5.
    if (interval > 0.000001) {
        canDiscoveryTimer = ceil(4 * interval).toInt() + 1
    }
}

fun theBluetoothManager.sendDiscoveryPacket(register: UShort, device: UByte) {
    // The request goes to remoteBusID with a zeroed 13-byte payload, so remoteBusID has to be set
    // first, as the bus-ID branch of canDiscovery does.
    val msg = CanPacket(3u, register, device, 0u, remoteBusID, 0u, UByteArray(13)).constructFrame()

    // If either the CAN write characteristic or the connected device is null, the frame is dropped
    // without any signal.
    cantxCharacteristic?.also { characteristic ->
        connectedDevice?.let { gattDevice ->
            writeCharacteristic(gattDevice, characteristic, msg.toByteArray())
        }
    }
}

fun printWithDate(string: String) {
    // Writes the message as an info log under the tag BLE.
    Log.i("BLE", string)
}

fun theBluetoothManager.startFirmwareUpload () {
    // slot request: bus ID, device type and variant are filled in below
    var data = ubyteArrayOf(3u, 0u, 0x1eu, 0x14u, 1u)
    // Overwrites the placeholder bytes with this session's bus ID and the chosen device type and
    // variant.
    data[2] = randomBusID
    data[3] = selectedCanDeviceType
    data[4] = selectedCanDeviceVariant
    Log.i("BLE", "ask for slot")
    sendFirmwarePacket(12u, 7u, data)
    resetFirmwareRetryTimer(0.5)
    resetFirmwareTimeoutTimer(3.0)
    // Both states must name the slot reply, so that canDiscovery takes its
    // canFirmwareTransferRequestSlotResponse branch when the answer comes in.
    canTimerState = CanTimerState.canTimerFirmwareTransferRequestSlotResponse
    canState = CanState.canFirmwareTransferRequestSlotResponse
    Log.i("BLE", "ask for slot")
}



fun theBluetoothManager.addToList(): Boolean {
    // A device whose UUID is already listed is neither updated nor added again, and the function
    // returns false.
    val device = candevices.firstOrNull { it.uuid == remoteUUID }
    if (device == null) {
        // add device
        var localdeviceType = (deviceTypes[discoveryDeviceType.toByte()] ?: "")
        var localvariant = ""
        // The variant name and the UUID suffix are appended only for a nonzero variant. For
        // example, type 0x2c, variant 1 and UUID 0x0012ABCD give the type's name followed by " 200
        // ABCD".
        if (discoveryDeviceVariant.toUInt() > 0U) {
            localvariant = (variant_names[discoveryDeviceType.toByte()]?.get(discoveryDeviceVariant.toByte()) ?: "").uppercase()
            localdeviceType += (" " + localvariant)
            // last four hex digits of the UUID
            val strUUID = remoteUUID.toString(16).uppercase().padStart(8,'0')
            val hexString = strUUID.substring(strUUID.length - 4)
            localdeviceType +=  " $hexString"
        }

        // Each version byte is read unsigned and written as two digits, e.g. 24.02.08.00, the
        // form of the versions in the firmware file names.
        var strlist = remoteFirmwareVersion.map { "%02d".format(it.toInt()) }
        // Reads the first four version bytes, which canDiscovery fills from the register 1017
        // reply.
        var localversion = strlist[0] + "." + strlist[1] + "." + strlist[2] + "." + strlist[3]
        // Each name half comes from 8 payload bytes and is trimmed before the two are joined.
        val localname = remoteName1.trim() + remoteName2.trim()

        val localnewdevice = CANDevice(
            localdeviceType,
            localvariant,
            localname,
            localversion,
            false,
            discoveryDeviceType,
            discoveryDeviceVariant,
            discoveryDeviceSpec,
            discoveryDeviceBusId,
            remoteUUID,
            candevices.size+1,
        )
        // Computed before the add, so the new entry is stored with its up-to-date flag already
        // set.
        localnewdevice.upToDate = isFirmwareUpToDate(localnewdevice)
        candevices.add(localnewdevice)

        // For type 20 (0x14), the Bluetooth list entry of the connected peripheral takes over this
        // device's name, type, version, UUID and up-to-date flag. The count is 0 while the fields
        // change and is set back to the list size afterwards.
        if (localnewdevice.deviceTypeByte==20.toUByte()) {
            val index = bluetoothdevices.indexOfFirst {
                it.peripheralIdentifierString == bluetoothConnectedDeviceUUIDString
            }
            if (index >= 0) {
                numberofbluetoothdevices = 0
                bluetoothdevices[index].name = localnewdevice.name
                bluetoothdevices[index].deviceType = localdeviceType
                bluetoothdevices[index].version = localversion
                bluetoothdevices[index].uuid = remoteUUID
                bluetoothdevices[index].upToDate = localnewdevice.upToDate
                numberofbluetoothdevices = bluetoothdevices.size
            }
        }

        // In the shown type table, only the 0x14 entry's name matches this check, so the result is
        // true only for a newly added device of that type.
        return localnewdevice.deviceType.contains("MNGP2")
    }

    return false

}

// CAN Discovery Section
fun theBluetoothManager.canDiscovery (localPacket: CanPacket) {
    // Every packet, in every state, records its bus ID before the state dispatch.
    checkBusID(localPacket.busId)

    when(canState) {

        CanState.canDiscoveryGetBusID -> {
            if (localPacket.register == 1008.toUShort()) {
                // Broadcasts from bus IDs below 0x7f are followed up only while no other device is
                // being collected, so one device is queried at a time.
                if (localPacket.busId.toUInt() < 0x7fu) {
                    if (!discoveryCollectingDeviceInfo) {
                        // Big-endian: raw bytes 7 to 10 of 00 12 AB CD give 0x0012ABCD.
                        var UUID = (localPacket.raw[7].toUInt() shl 24) +
                                    (localPacket.raw[8].toUInt() shl 16) +
                                    (localPacket.raw[9].toUInt() shl 8) +
                                    localPacket.raw[10].toUInt()

                        // Until a type 0x14 device has been added and has set
                        // connectedDeviceDiscovered, broadcasts from every other type are ignored.
                        if (UUID != 0U && (connectedDeviceDiscovered || localPacket.deviceType == 0x14.toUByte())) {
                            if (deviceTypes.keys.contains(localPacket.deviceType.toByte()) && !discoveredevices.contains(UUID)) {  // handle serial id, don't keep looking if already found
                                printWithDate("Discovery")
                                remoteBusID = localPacket.busId
                                canState = CanState.canDiscoveryGetUUID
                                printWithDate("Get Home/Attached UUID")

                                discoveryCollectingDeviceInfo = true
                                discoveryDeviceBusId = localPacket.busId
                                discoveryDeviceType = localPacket.deviceType
                                // Spec and variant are saved now, because addToList reads them
                                // only after the version reply.
                                discoveryDeviceSpec = localPacket.raw[5]

                                // The variant byte is read only when the frame carries more than 6
                                // data bytes; otherwise it is 0, and addToList then skips the
                                // variant name and UUID suffix.
                                if (localPacket.dlc.toUInt() > 6u) {
                                    discoveryDeviceVariant = localPacket.raw[11]
                                    Log.i("BLE", "Variant: $discoveryDeviceVariant")
                                } else {
                                    discoveryDeviceVariant = 0.toUByte()
                                }
                                // Kept as the fallback in case the device's own UUID reply is
                                // zero.
                                broadcastUUID = (localPacket.raw[7].toUInt() shl 24) +
                                    (localPacket.raw[8].toUInt() shl 16) +
                                    (localPacket.raw[9].toUInt() shl 8) +
                                    localPacket.raw[10].toUInt()

                                sendDiscoveryPacket(1015.toUShort(), 111.toUByte())
                                resetDiscoveryTimer(0.5)
                                canTimerState = CanTimerState.canTimerDiscoveryGetUUID

                            } else {
                                printWithDate("Already discovered $UUID")
                            }
                        }
                    }
                } else {  // count responses from bus IDs at or above 0x7f
                    InitialStateCount += 1
                }
            }

        }

        // These branches do not check which of the four states is current, so any reply they
        // recognise is accepted; canState is used only to choose which request to resend on a
        // timeout.
        CanState.canDiscoveryGetUUID,
        CanState.canDiscoveryGetName1, CanState.canDiscoveryGetName2,
        CanState.canDiscoveryGetFirmwareVersion -> {
            // Resends the request that matches the current step. The version request waits 1.0
            // here, while the UUID and name requests wait 0.5.
            if(didTimeout) {
                if (canState == CanState.canDiscoveryGetUUID) {
                    sendDiscoveryPacket(1015.toUShort(), 111.toUByte())
                    resetDiscoveryTimer(0.5)
                } else if (canState == CanState.canDiscoveryGetName1) {
                    sendDiscoveryPacket(1015.toUShort(), 112.toUByte())
                    resetDiscoveryTimer(0.5)
                } else if (canState == CanState.canDiscoveryGetName2) {
                    sendDiscoveryPacket(1016.toUShort(), 112.toUByte())
                    resetDiscoveryTimer(0.5)
                } else if (canState == CanState.canDiscoveryGetFirmwareVersion) {
                    sendDiscoveryPacket(1017.toUShort(), 112.toUByte())
                    resetDiscoveryTimer(1.0)
                }
            }

            if (localPacket.register == 1015.toUShort()) {
                if (localPacket.deviceType == 111.toUByte()) {
                    // The UUID reply is big-endian in raw bytes 5 to 8, not 7 to 10 as in the
                    // broadcast.
                    remoteUUID = (localPacket.raw[5].toUInt() shl 24) +
                                 (localPacket.raw[6].toUInt() shl 16) +
                                 (localPacket.raw[7].toUInt() shl 8) +
                                 localPacket.raw[8].toUInt()
                    // fall back to the broadcast UUID when the device returns none
                    if (remoteUUID == 0u && broadcastUUID != 0u) {
                        remoteUUID = broadcastUUID
                    }
                    // Once listed here, the device's later broadcasts are skipped by the bus-ID
                    // branch.
                    if (!discoveredevices.contains(remoteUUID)) {  // handle serial id, don't keep looking if already found
                        discoveredevices.add(remoteUUID)
                    }
                    canState = CanState.canDiscoveryGetName1
                    sendDiscoveryPacket(1015.toUShort(), 112.toUByte())
                    printWithDate("Get Name 1")
                    resetDiscoveryTimer(1.0)
                }
                if (localPacket.deviceType == 112.toUByte()) {
                    // Eight payload bytes, raw 5 to 12, decoded as UTF-8; addToList trims them
                    // later.
                    remoteName1 = String(localPacket.raw.copyOfRange(5, 13).toByteArray(), Charsets.UTF_8)
                    canState = CanState.canDiscoveryGetName2
                    sendDiscoveryPacket(1016.toUShort(), 112.toUByte())
                    printWithDate("Get Name 2")
                    resetDiscoveryTimer(1.0)
                }
            }
            if (localPacket.register == 1016.toUShort() && localPacket.deviceType == 112.toUByte()) {
                remoteName2 = String(localPacket.raw.copyOfRange(5, 13).toByteArray(), Charsets.UTF_8)
                canState = CanState.canDiscoveryGetFirmwareVersion
                sendDiscoveryPacket(1017.toUShort(), 112.toUByte())
                printWithDate("Get Firmware Version")
                resetDiscoveryTimer(1.0)
            }


            // A version reply is accepted only with a data length of exactly 4.
            if (
                localPacket.register == 1017.toUShort() && localPacket.deviceType == 112.toUByte() &&
                localPacket.dlc == 4.toUByte()
            ) {
                remoteFirmwareVersion[0] = localPacket.raw[5]
                remoteFirmwareVersion[1] = localPacket.raw[6]
                remoteFirmwareVersion[2] = localPacket.raw[7]
                remoteFirmwareVersion[3] = localPacket.raw[8]
                printWithDate("Got Firmware Version ${remoteFirmwareVersion[0]}.${remoteFirmwareVersion[1]}.${remoteFirmwareVersion[2]}.${remoteFirmwareVersion[3]}")

                // A zero interval clears the timer and the timeout flag, so no more retries are
                // sent for this device.
                resetDiscoveryTimer(0.0)
                // here we check for a valid UUID and then try to add to list, returns true if MNGP2

                if (remoteUUID != 0U) {
                    var foundnewmngp2 = addToList()
                    // Refreshed even when addToList finds the UUID already listed.
                    numberofcandevices = candevices.size
                    if (foundnewmngp2) {
                        printWithDate("Found New MNGP2")
                        printWithDate("Disconnecting!")
                        // Lets later broadcasts from other device types pass the gate in the
                        // bus-ID branch.
                        connectedDeviceDiscovered = true
                        bluetoothState = BluetoothState.bluetoothFoundDevice
                    }
                }
                // Both lines must run so that the next register 1008 broadcast can start a new
                // collection.
                discoveryCollectingDeviceInfo = false
                canState = CanState.canDiscoveryGetBusID



            }

        }


        CanState.canFirmwareTransferRequestSlotResponse -> {

            // The slot is granted only for raw bytes 5 and 6 equal to 0xFF 0x01 on register 15;
            // any other reply leaves the state unchanged.
            if ( (localPacket.register == 15.toUShort()) && (localPacket.dlc >= 2U) && (localPacket.raw[5] == 0xff.toUByte()) && (localPacket.raw[6] == 0x01.toUByte()))  {
                printWithDate("Slot request accepted packet")
                sendFirmwareFileHeader()
                // The retry timer is reset to 3.0 here, six times the 0.5 used for the slot
                // request.
                resetFirmwareRetryTimer(3.0)
                canState = CanState.canFirmwareTransferHeaderResponse
                canTimerState = CanTimerState.canTimerFirmwareTransferRequestSlotResponse
            }
        }

        CanState.canFirmwareTransferHeaderResponse-> {
            if (localPacket.register == 0x00d.toUShort()) {
                // The checks run in order, so a failure or cancel code in byte 7 is matched before
                // the later 0xFFFF patterns. A two-byte reply skips every branch that needs three
                // or more bytes.
                if ( (localPacket.dlc >= 3U) && ((localPacket.raw[7] == 0xfe.toUByte()) || (localPacket.raw[7] == 0xff.toUByte()) ) ) {
                    printWithDate("error fe failed, ff cancelled")
                } else if ( (localPacket.dlc >= 3U) && (localPacket.raw[5] == 0xff.toUByte()) && (localPacket.raw[6] == 0xff.toUByte()) && (localPacket.raw[7] == 0x00.toUByte()) ) {
                    // retransmit from 0xXXXX block
                    printWithDate("retransmit from 0xXXXX block")
                } else if (localPacket.dlc == 2.toUByte()) {
                    // The filter command that canFirmwareUpdateSetFilter sends: its third byte
                    // carries this session's random bus ID.
                    var filterCommand = ubyteArrayOf(0xbeu, 0x10u, 0u)
                    // The third byte is this session's random bus ID. The command goes out on
                    // txCharacteristic, not on the CAN characteristic used by sendDiscoveryPacket.
                    filterCommand[2] = randomBusID
                    txCharacteristic?.also { characteristic ->
                        connectedDevice?.let {device ->
                            writeCharacteristic(device, characteristic, filterCommand.toByteArray())
                        }
                    }
                    // the firmware responds with a 16 bit value that is the next block to be transmitted
                    expectedBlock = localPacket.raw[5].toInt() * 256 + localPacket.raw[6].toInt()
                    printWithDate("ExpectedBlock: $expectedBlock")
                    if (expectedBlock > 0) {
                        printWithDate("ExpectedBlock: $expectedBlock")
                    }
                    canTimerState = CanTimerState.canTimerFirmwareTransferHeaderResponse
                    canState = CanState.canFirmwareTransferHeaderResponse
                } else if ( (localPacket.dlc >= 3U) && (localPacket.raw[5] == 0xff.toUByte()) && (localPacket.raw[6] == 0xff.toUByte()) && (localPacket.raw[7] == 0x02.toUByte()) ) {
                    // post process extended
                    printWithDate("Post process extended 0xFFFF02")
                } else if ( (localPacket.dlc >= 3U) && (localPacket.raw[5] == 0xff.toUByte()) && (localPacket.raw[6] == 0xff.toUByte()) && (localPacket.raw[7] == 0x01.toUByte()) ) {
                    // file complete
                    printWithDate("FILE TRANSFER COMPLETE")
                } else if ( (localPacket.dlc >= 1U) && ((localPacket.raw[5] == 0xff.toUByte()) || ( localPacket.raw[5] == 0xfe.toUByte() )) ) {
                    // transfer failed
                    printWithDate("FILE TRANSFER FAILED")
                }
                // Logged for every register 0x00d reply, whichever branch matched.
                printWithDate("Got 00d")

            } else if (localPacket.register == 15.toUShort()) {
                if ( (localPacket.dlc >= 2U) && (localPacket.raw[6] != 0xfe.toUByte()) && (localPacket.raw[6] != 0xfd.toUByte()) && (localPacket.raw[6] != 0xfb.toUByte()) ) {
                    // slot responses need no action in this state
                }
            }
        }

        else-> {
        }
    }

}
