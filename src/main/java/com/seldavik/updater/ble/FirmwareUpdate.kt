/*
 * Runs a firmware update of a CAN device over a Bluetooth LE link. It picks the newest matching
 * image from the app's files directory, pads it to whole 256-byte blocks and sends it block by
 * block as the device asks for them. canFirmwareUpdateLoadFile must run first, because it fills
 * fileArray and sets remoteBusIDFirmwareUpdate, which every sendFirmwarePacket frame is addressed
 * to. canFirmwareUpdate is fed each received packet and acts on canState: a slot reply leads to
 * the file header, and each requested block number normally leads to sendFirmwareBlock. Progress,
 * ETA, timers, block counters and the filter bus ID live on theBluetoothManager and are shared by
 * these functions, and cancelFirmwareUpdate returns them to idle.
 */
package com.seldavik.updater.ble

import android.os.SystemClock
import android.util.Log
import java.io.File
import kotlin.random.Random

/**
 * Set on each block request to expectedBlock / fileBlockCount, without the 0.9999 cap that
 * firmwareUpdateProgress gets.
 */
var firmwareProgress : Double = 0.0

/**
 * Holds the same code-to-alias table as file_alias, keyed by UByte instead of Byte; 0x2B and 0x1B
 * share one alias, so both device types match the same files.
 */
val fileAlias = mapOf(
    0x30.toUByte() to "rosie",
    0x31.toUByte() to "lilrosie",
    0x2B.toUByte() to "hbay",
    0x1B.toUByte() to "hbay",
    0x2C.toUByte() to "blna",
    0x14.toUByte() to "mngp2",
    0x0B.toUByte() to "combox",
    0x2E.toUByte() to "classic",
    0x2A.toUByte() to "b17mppt",
    0x3C.toUByte() to "b17inv"
)

/**
 * Maps deviceTypeByte, converted to Byte, to the lowercase first part of a firmware file name; a
 * type missing here gives no alias.
 */
val file_alias = mapOf(
    0x30.toByte() to "rosie",
    0x31.toByte() to "lilrosie",
    0x2B.toByte() to "hbay",
    0x1B.toByte() to "hbay",
    0x2C.toByte() to "blna",
    0x14.toByte() to "mngp2",
    0x0B.toByte() to "combox",
    0x2E.toByte() to "classic",
    0x2A.toByte() to "b17mppt",
    0x3C.toByte() to "b17inv"
)

fun theBluetoothManager.resetFirmwareRetryTimer(interval: Double) {
    canFirmwareUpdateRetryTimer = 0
    didTimeoutRetry = false
    if (interval > 0.000001) {
        // Arms the retry counter at four counts per unit of interval plus one, e.g. 0.5 gives
        // ceil(2.0)+1 = 3 and 3.0 gives 13; an interval of zero or less leaves it at 0 with the
        // timeout flag cleared.
        canFirmwareUpdateRetryTimer = (Math.ceil(interval * 4.0) + 1).toInt()
    }
}

fun theBluetoothManager.resetFirmwareTimeoutTimer(interval: Double) {
    canFirmwareUpdateTimeoutTimer = 0
    didFirmwareTimeout = false
    if (interval > 0.000001) {
        // Uses the same scaling as the retry counter, e.g. 5.0 gives ceil(20.0)+1 = 21.
        canFirmwareUpdateTimeoutTimer = (Math.ceil(interval * 4.0) + 1).toInt()
    }
}

fun theBluetoothManager.canFirmwareUpdateCreateBusID() {
    // Keeps the current randomBusID if no found device uses it; otherwise it draws again from 16
    // to 126 inclusive, because nextInt excludes 127, until the value is free.
    while (foundBusIDs.contains(randomBusID)) {
        randomBusID = Random.nextInt(16, 127).toUByte()
    }
}

fun convertFileArrayToStringArray(fileArray: Array<File>): Array<String> {
    // Keeps the input order and gives full paths, which later callers strip or resolve themselves.
    return fileArray.map { it.absolutePath }.toTypedArray()
}

fun theBluetoothManager.listFilesFromDocumentsFolder(): Array<String>? {
    // Returns null when there is no context or listFiles fails; an empty directory gives an empty
    // array, not null.
    theBluetoothManager.theContext?.filesDir?.let { documentsFolder ->
        val files = documentsFolder.listFiles()
        if (files != null) {
            files.forEach { file ->
                Log.i("BLE", "File: ${file.name}")
            }
            return convertFileArrayToStringArray(files)
        }
    }
    return null
}

fun theBluetoothManager.getLatestFirmwareFilename(canDevice: CANDevice) : String {
    // Without a context, the empty string is returned, the same result as when no file matches.
    val filesDir = theBluetoothManager.theContext?.filesDir ?: return ""
    val files = listFilesFromDocumentsFolder() ?: arrayOf()
    val filteredFiles = mutableListOf<String>()
    val filePrefix = buildString {
        // An unknown device type gives an empty alias, so the prefix then starts with "_".
        append(file_alias[canDevice.deviceTypeByte.toByte()]?.lowercase() ?: "")
        append("_")
        append(canDevice.deviceVariant.lowercase())
        append("_")
        // Takes the low byte of spec as two decimal digits, e.g. spec 5 gives "05", so the prefix
        // might read "rosie_re_05".
        append(String.format("%02d", canDevice.spec.toInt() and 0xFF))
    }

    for (file in files) {
        // Strips the directory path and separator so the prefix is tested against the bare file
        // name, not the full path.
        val fileNameWithoutPrefix = file.removePrefix(
            filesDir.absolutePath + File.separator
        )
        if (fileNameWithoutPrefix.startsWith(filePrefix)) {
            filteredFiles.add(file)
        }
    }
    if (filteredFiles.count() > 1) {
        // The list is sorted ascending and then reversed, so the lexicographically greatest name
        // comes first; with zero-padded version fields that is the highest version.
        filteredFiles.sortBy { it }
        filteredFiles.reverse()
    }
    return filteredFiles.firstOrNull() ?: ""
}

fun theBluetoothManager.isFirmwareUpToDate(canDevice: CANDevice): Boolean {
    val filename = getLatestFirmwareFilename(canDevice)
    if (filename.isEmpty()) {
        return false
    }

    val tokens = File(filename).name.split("_")
    val versionStringFiltered = canDevice.version.replace(".","")
    // Up to date when the device version is not older than the 4th token (token[3]) of the file name
    return tokens.size > 3 && versionStringFiltered >= tokens[3]
}

fun theBluetoothManager.getFirmwareToInstallVersion(canDevice: CANDevice): String {
    val filename = getLatestFirmwareFilename(canDevice)
    if (filename.isEmpty()) {
        return ""
    }

    val tokens = File(filename).name.split("_")
    // The version is the 4th token (tokens[3]), 8 digits; a name without them gives no version.
    val input = if (tokens.size > 3) tokens[3] else ""
    if (input.length < 8) {
        return ""
    }
    return "${input.substring(0, 2)}.${input.substring(2, 4)}.${input.substring(4, 6)}.${input.substring(6, 8)}"
}

fun theBluetoothManager.canFirmwareUpdateLoadFile() {
    // No earlier device's image may be left to send when this device's file is not found or read.
    fileArray.clear()
    // No selected device means nothing is loaded and the earlier state is kept, apart from the
    // cleared fileArray.
    val device = candevices.firstOrNull { it.uuid == selectedCanDeviceUuid } ?: return

    // firmware packets are addressed to the selected device
    remoteBusIDFirmwareUpdate = device.canBusID

    selectedCanDeviceType = device.deviceTypeByte
    selectedCanDeviceVariant = device.deviceVariantByte
    val files = listFilesFromDocumentsFolder() ?: arrayOf()
    val filteredFiles = mutableListOf<String>()
    // A device type without an alias returns after the bus ID, type and variant have already been
    // stored.
    val alias = file_alias[device.deviceTypeByte.toByte()] ?: return
    val filePrefix = buildString {
        append(alias.lowercase())
        append("_")
        append(device.deviceVariant.lowercase())
        // Unlike getLatestFirmwareFilename, the spec part here is fixed to "21". The file's name
        // must start with the prefix, as "lilrosie_re_21" contains "rosie_re_21".
        append("_21")
    }

    for (file in files) {
        if (File(file).name.startsWith(filePrefix)) {
            filteredFiles.add(file)
        }
    }
    // Puts the greatest name first, so index 0 is the file that is loaded.
    filteredFiles.sortDescending()

    val fileBytes = mutableListOf<Byte>()
    if (filteredFiles.count() > 0) {
        try {
            // The stored entries are absolute paths, and Kotlin's File.resolve returns an absolute
            // argument as is, so this points at the listed file.
            val firmwareFile = theBluetoothManager.theContext?.filesDir?.resolve(filteredFiles[0]) ?: return
            if (firmwareFile.exists()) {
                fileBytes.addAll(firmwareFile.readBytes().toList())
            }
        } catch (error: Exception) {
            // read/write error
        }
    }
    // When there is no match or the read fails, fileArray stays empty.
    if (fileBytes.count() == 0) {
        return
    }

    fileArray = fileBytes
    printWithDate("File Array Size: ${fileArray.count()}")
    // Pads with zero bytes up to the next multiple of 256, e.g. 1000 bytes become 1024, so
    // sendFirmwareBlock always finds whole blocks.
    while (fileArray.count() % 256 != 0) {
        fileArray.add(0x00)
    }
    printWithDate("File Array Padded Size: ${fileArray.count()}")

    // Computed over the padded data, like the CRC that sendFirmwareFileHeader sends, so the logged
    // value matches the header.
    val crc = CRC16Checksum.crc16(fileArray)
    val crcString = "%1\$04X".format(crc.toInt() and 0xFFFF)
    printWithDate("File crc ${crcString}")
}



fun theBluetoothManager.canFirmwareUpdateSetFilter() {
    txCharacteristic?.let {
        // The third byte is overwritten with randomBusID, which is the only part that differs from
        // the clear-filter command.
        val data = byteArrayOf(0xBE.toByte(), 0x10, 0x00)
        data[2] = randomBusID.toByte()
        // Nothing is sent when either the characteristic or the connection is missing.
        connectedDevice?.let { gatt ->
            writeCharacteristic(gatt, it, data.copyOf())
            printWithDate("Set filter")
        }
    }
}

fun theBluetoothManager.canFirmwareUpdateClearFilter() {
    txCharacteristic?.let {
        var data = byteArrayOf(0xBE.toByte(), 0x10, 0x00)
        // A zero third byte is the one difference from canFirmwareUpdateSetFilter's command.
        data[2] = 0x00
        txCharacteristic?.let {tx -> connectedDevice?.let { gatt -> writeCharacteristic(gatt, tx, data.copyOf()) } }
        print("Clear filter")
    }
}

fun theBluetoothManager.sendFirmwarePacket(register: UShort, device: UByte, data: UByteArray) {
    // Wraps the payload in a CanPacket addressed to remoteBusIDFirmwareUpdate, with its length
    // passed as a UByte. Payloads in this file are at most 8 bytes.
    var localdata = CanPacket(0x02u, register, device, 0x00u, remoteBusIDFirmwareUpdate, data.size.toUByte(), data).constructFrame()
    // The frame is dropped without notice when the CAN characteristic or the connection is null.
    cantxCharacteristic?.let { characteristic -> connectedDevice?.let { writeCharacteristic(it, characteristic, localdata.toByteArray()) } }
}

fun theBluetoothManager.sendFirmwareFileHeader() {
    // fileArray is padded to a multiple of 256, so this division has no remainder, e.g. 1024 bytes
    // give 4 blocks.
    var blockCount = fileArray.count() / 256
    fileBlockCount = blockCount.toUInt()
    val crc = CRC16Checksum.crc16(fileArray)
    var data = byteArrayOf(0xFE.toByte(),0x14,0x01,0x05,0xF2.toByte(),0x7F,0xB8.toByte())
    // Bytes 3 and 4 carry the block count high byte first, and bytes 5 and 6 carry the CRC the
    // same way, replacing their initial values; 4 blocks give 0x00, 0x04.
    data[3] =(blockCount / 256).toByte()
    data[4] =(blockCount and 0xFF).toByte()
    data[5] =((crc.toInt() and 0xFFFF) / 256).toByte()
    data[6] =(crc.toInt() and 0x00FF).toByte()
    // Set before sending, so the device's reply is handled by the header-response branch of
    // canFirmwareUpdate.
    canState = CanState.canFirmwareTransferHeaderResponse
    sendFirmwarePacket(0x0Fu, 0x07u, data.asUByteArray())
}

fun theBluetoothManager.sendFirmwareBlock() {
    val subStartIndex = expectedBlock * 256
    // Rejects negative indices, such as the -1 left by cancelFirmwareUpdate, and any block that
    // would run past the padded data.
    if (expectedBlock < 0 || subStartIndex + 256 > fileArray.count()) {
        printWithDate("ExpectedBlock out of range: ${expectedBlock}")
        return
    }
    fileBlock.clear()
    printWithDate("subStartIndex: ${subStartIndex}")
    // Copies the 256 bytes of the requested block, e.g. block 300 starts at index 76800.
    fileBlock = fileArray.subList(subStartIndex, subStartIndex + 256).toMutableList()
    val crc = CRC16Checksum.crc16(fileBlock)
    val crcString = "%04X".format(crc.toInt() and 0xFFFF)
    printWithDate("File Block crc $crcString")
    var data = byteArrayOf(0xFD.toByte(),0x00,0x00,0x00,0x00)
    // Sends the block index and the block's CRC high byte first, e.g. block 300 gives 0x01, 0x2C.
    data[1] = (expectedBlock / 256).toByte()
    data[2] = (expectedBlock and 0xFF).toByte()
    data[3] = ((crc.toInt() and 0xFFFF) / 256).toByte()
    data[4] = (crc.toInt() and 0x00FF).toByte()

    resetFirmwareTimeoutTimer(5.0)
    canTimerState = CanTimerState.canTimerFirmwareTransferSendBlock
    sendFirmwarePacket(0x0Fu, 0x07u, data.asUByteArray())

    if (fileBlock.isNotEmpty()) {
        // Sends 36 packets, each with a sequence byte and seven data bytes, which covers bytes 0
        // to 251; packet 35 carries bytes 245 to 251.
        for (index in 0 until 36) {
            var packet = byteArrayOf(0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00)
            packet[0] =index.toByte()
            packet[1] = fileBlock[(index * 7 + 0)]
            packet[2] = fileBlock[(index * 7 + 1)]
            packet[3] = fileBlock[(index * 7 + 2)]
            packet[4] = fileBlock[(index * 7 + 3)]
            packet[5] = fileBlock[(index * 7 + 4)]
            packet[6] = fileBlock[(index * 7 + 5)]
            packet[7] = fileBlock[(index * 7 + 6)]
            sendFirmwarePacket(0x0Fu, 0x07u, packet.copyOf().asUByteArray())
        }
        // A final 5-byte packet with sequence 36 carries the last four bytes, 252 to 255, for
        // 36*7+4 = 256 in all.
        var packet = byteArrayOf(0x00,0x00,0x00,0x00,0x00)
        packet[0] =36
        packet[1] = fileBlock[(252)]
        packet[2] = fileBlock[(252+1)]
        packet[3] = fileBlock[(252+2)]
        packet[4] = fileBlock[(252+3)]
        sendFirmwarePacket(0x0Fu, 0x07u, packet.copyOf().asUByteArray())
    }
    // Restarts the timeout once every packet of the block has been written, so the 5.0 window
    // counts from the end of the burst.
    resetFirmwareTimeoutTimer(5.0)
}

fun theBluetoothManager.sendFirmwareReset() {
    var data = byteArrayOf(0xFF.toByte())
    // Leaves canState on the header-response branch, so device replies after a reset are still
    // examined there.
    canState = CanState.canFirmwareTransferHeaderResponse
    sendFirmwarePacket(0x0Fu, 0x07u, data.asUByteArray())
}

fun theBluetoothManager.cancelFirmwareUpdate() {
    // Any value below 1.0 counts as unfinished, including the negative error codes set in
    // canFirmwareUpdate, so a reset is sent in those cases too.
    if (firmwareUpdateProgress < 1.0) {
        sendFirmwareReset()
        sendFirmwareReset()
        sendFirmwareReset()
    }
    canFirmwareUpdateClearFilter()
    resetFirmwareTimeoutTimer(0.0)
    canState = CanState.canIdle
    canTimerState = CanTimerState.canTimerIdle
    // lastExpectedBlock is set to -2, which differs from expectedBlock's -1, so the next requested
    // block is never mistaken for a repeat.
    fileCurrentBlock = -1
    expectedBlock = -1
    lastExpectedBlock = -2
}

fun theBluetoothManager.canFirmwareUpdate(localPacket: CanPacket) {
    // Only acts after the retry counter has expired; resetFirmwareRetryTimer clears the flag
    // again.
    if (didTimeoutRetry) {
        if (canState == CanState.canDiscoveryGetUUID) {
            canState = CanState.canFirmwareTransferRequestSlotResponse
            // Moves to waiting for the slot reply before sending the request on register 12, and
            // then rearms the retry counter to 3.
            sendFirmwarePacket(12u, 7u, byteArrayOf(3,0,30,20,1).asUByteArray())
            resetFirmwareRetryTimer(0.5)
        } else if (canState == CanState.canDiscoveryGetName1) {
            sendFirmwareFileHeader()
            resetFirmwareRetryTimer(0.5)
        } else if (canState == CanState.canDiscoveryGetName2) {

        } else if (canState == CanState.canDiscoveryGetFirmwareVersion) {
        }
    }
    when (canState) {
        CanState.canFirmwareTransferRequestSlotResponse -> {
            if (localPacket.register == 0x000Fu.toUShort()) {
                if (localPacket.dlc.toUInt() >= 2u) {
                    // The checks pair dlc >= 2 with reads of raw[5] and raw[6], and dlc >= 3 with
                    // raw[7]; 0xFF then 0x01 marks an accepted slot.
                    if (localPacket.raw[5] == 0xFF.toUByte() && localPacket.raw[6] == 0x01.toUByte()) {
                        resetFirmwareRetryTimer(0.0)
                        canTimerState = CanTimerState.canTimerFirmwareTransferRequestSlotResponse
                        printWithDate("Slot request accepted")
                        sendFirmwareFileHeader()
                        // Gives the header reply 13 counts before the retry path fires.
                        resetFirmwareRetryTimer(3.0)
                    }
                }
            }
        }
        CanState.canFirmwareTransferHeaderResponse -> {
            if (localPacket.register == 0x000Du.toUShort()) {
                // This test is checked first, so any reply of three or more bytes ending in 0xFE
                // or 0xFF fails the update with -1 before the 0xFFFF patterns below are tried.
                if ((localPacket.dlc.toUInt() >= 3u) && ((localPacket.raw[7] == 0xFE.toUByte()) || (localPacket.raw[7] == 0xFF.toUByte()))) {
                    resetFirmwareTimeoutTimer(0.0)
                    printWithDate("error fe failed, ff cancelled")
                    firmwareUpdateProgress = -1f
                    canFirmwareUpdateClearFilter()
                } else if ((localPacket.dlc.toUInt() >= 3u) && (localPacket.raw[5] == 0xFF.toUByte()) && (localPacket.raw[6] == 0xFF.toUByte()) && (localPacket.raw[7] == 0x00.toUByte())) {
                    printWithDate("retransmit from 0xXXXX block")
                } else if (localPacket.dlc.toUInt() == 2u) {
                    resetFirmwareRetryTimer(0.0)
                    // Builds the requested block from two bytes, high byte first, e.g. 0x01 and
                    // 0x2C give 300.
                    expectedBlock = localPacket.raw[5].toInt() * 256 + localPacket.raw[6].toInt()

                    printWithDate("ExpectedBlock: ${expectedBlock} of ${fileBlockCount}")
                    var percentOfBlocks = (expectedBlock / fileBlockCount.toDouble() * 100)
                    printWithDate("Percent $percentOfBlocks%")
                    var progress = expectedBlock / fileBlockCount.toDouble()
                    if (progress >= 1.0) {
                        progress = 0.9999 // leave it just short of finished until things are complete
                    }
                    if (progress >= 0.02) {
                        // update the ETA
                        var elapsedSeconds = (SystemClock.elapsedRealtimeNanos() - firmwareUpdateStartTime) / 1000000000
                        var timeForOneBlock = elapsedSeconds / expectedBlock.toDouble()
                        // Remaining blocks times the average time per block, e.g. 120 s at block
                        // 100 of 400 gives 1.2 s per block and 360 s, shown as "6:00".
                        var thisupdateETA = (fileBlockCount.toDouble() - expectedBlock) * timeForOneBlock

                        // Within 10 s of the last estimate, the shown ETA only moves down; a
                        // larger change replaces it outright.
                        if (kotlin.math.abs(thisupdateETA - firmwareLastUpdateETA) < 10.0) {
                            if (thisupdateETA < firmwareLastUpdateETA) {
                                firmwareLastUpdateETA = thisupdateETA
                            }
                        } else {
                            firmwareLastUpdateETA = thisupdateETA
                        }
                        var minutes = (firmwareLastUpdateETA.toInt() / 60)
                        var seconds = (firmwareLastUpdateETA.toInt() % 60)
                        updateETAString = String.format("%d:%02d",minutes,seconds)
                        printWithDate("ETA: $updateETAString")
                    }
                    firmwareUpdateProgress = progress.toFloat()
                    firmwareProgress = expectedBlock / fileBlockCount.toDouble()

                    // Block 0 starts the transfer, so the timing start, the ETA text and the bus
                    // filter are set here, before any ETA is computed.
                    if (expectedBlock == 0) {
                        updateETAString = ""
                        firmwareUpdateStartTime = SystemClock.elapsedRealtimeNanos()
                        canFirmwareUpdateSetFilter()
                        resendBlockCount = 0
                    }
                    if (expectedBlock >= 0) {
                        // A repeated request for the same block from device type 0x14 is skipped
                        // only when resendBlockCount is already 1; otherwise the count is zeroed
                        // and the block is sent.
                        if ((localPacket.deviceType == 0x14u.toUByte()) && (expectedBlock == lastExpectedBlock) && (resendBlockCount == 1)) {
                            printWithDate("ExpectedBlock re-requested: ${expectedBlock}")
                            resendBlockCount += 1
                        } else {
                            resendBlockCount = 0
                            canTimerState = CanTimerState.canTimerFirmwareTransferHeaderResponse
                            sendFirmwareBlock()

                            if (progress > 0.99) {
                                Thread.sleep(50)
                            }

                        }
                        // Recorded after the decision, so the next request is compared with this
                        // one.
                        lastExpectedBlock = expectedBlock
                    }
                } else if ((localPacket.dlc.toUInt() >= 3u) && (localPacket.raw[5] == 0xFF.toUByte()) && (localPacket.raw[6] == 0xFF.toUByte()) && (localPacket.raw[7] ==  0x02.toUByte())) {
                    // The 0xFFFF02 reply keeps the update alive for another 21 counts instead of
                    // ending it.
                    resetFirmwareTimeoutTimer(5.0)
                    printWithDate("Post process extended 0xFFFF02")
                    canFirmwareUpdateClearFilter()
                } else if ((localPacket.dlc.toUInt() >= 3u) && (localPacket.raw[5] == 0xFF.toUByte()) && (localPacket.raw[6] == 0xFF.toUByte()) && (localPacket.raw[7] ==  0x01.toUByte())) {
                    firmwareUpdateProgress = 1.0f
                    resetFirmwareTimeoutTimer(0.0)
                    printWithDate("FILE TRANSFER COMPLETE")
                    canFirmwareUpdateClearFilter()
                } else if ((localPacket.dlc.toUInt() >= 1u) && ((localPacket.raw[5] == 0xFF.toUByte()) || (localPacket.raw[5] == 0xFE.toUByte()))) {
                    resetFirmwareTimeoutTimer(0.0)
                    printWithDate("FILE TRANSFER FAILED")
                    canFirmwareUpdateClearFilter()
                    firmwareUpdateProgress = -2f
                }
                // Logged for every register 0x0D packet, whichever branch ran.
                printWithDate("Got 00d")
            } else if (localPacket.register == 0x000Fu.toUShort()) {
                if (localPacket.dlc.toUInt() >= 2u) {
                    // Each 0x0F status byte gives its own negative progress code from -3 to -6;
                    // 0xFC also sends a reset first.
                    if (localPacket.raw[6] == 0xFE.toUByte()) {
                        // Got FE
                        canFirmwareUpdateClearFilter()
                        resetFirmwareTimeoutTimer(0.0)
                        firmwareUpdateProgress = -3f
                    } else if (localPacket.raw[6] == 0xFD.toUByte()) {
                        canFirmwareUpdateClearFilter()
                        resetFirmwareTimeoutTimer(0.0)
                        firmwareUpdateProgress = -4f
                    } else if (localPacket.raw[6] == 0xFB.toUByte()) {
                        canFirmwareUpdateClearFilter()
                        resetFirmwareTimeoutTimer(0.0)
                        firmwareUpdateProgress = -5f
                    } else if (localPacket.raw[6] == 0xFC.toUByte()) {
                        sendFirmwareReset()
                        canFirmwareUpdateClearFilter()
                        resetFirmwareTimeoutTimer(0.0)
                        firmwareUpdateProgress = -6f
                    }
                }
            }
        }
        else -> {}
    }
}
