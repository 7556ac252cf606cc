/*
 * Packs or unpacks a CAN frame whose 32-bit identifier holds five bit fields. The field
 * constructor builds the identifier and fills raw with 4 identifier bytes (big-endian), the dlc,
 * then up to 8 data bytes. The byte-array constructor reverses this from received bytes.
 * constructFrame rebuilds the identifier from the fields and takes the data bytes from raw, so
 * both must stay consistent.
 */
package com.seldavik.updater.ble

class CanPacket {
    /**
     * extracted can part for handling
     */
    var topThree: UByte = 0u
    var register: UShort = 0u
    var deviceType: UByte = 0u
    var index: UByte = 0u
    var busId: UByte = 0u
    var dlc: UByte = 0u
    // raw packet bytes
    var raw: UByteArray


    constructor(
        topThree: UByte,
        register: UShort,
        deviceType: UByte,
        index: UByte,
        busId: UByte,
        dlc: UByte,
        data: UByteArray) {
        this.topThree = topThree
        this.register = register
        this.deviceType = deviceType
        this.index = index
        this.busId = busId
        this.dlc = dlc
        // The layout is topThree in bits 29-31, register in 18-28, deviceType in 11-17, index in
        // 7-10 and busId in 0-6. A value wider than its slot spills into the next field. For
        // example, topThree=1 and busId=5 gives 0x20000005.
        var canBytes = (topThree.toInt() shl 29) or
                (register.toInt() shl 18) or
               (deviceType.toInt() shl 11) or
               (index.toInt() shl 7) or
               (busId.toInt() shl 0)
        this.raw = UByteArray( 13)
        this.raw[0] = ((canBytes ushr 24 ) and 0xff).toUByte()
        this.raw[1] = ((canBytes ushr 16 ) and 0xff).toUByte()
        this.raw[2] = ((canBytes ushr 8 ) and 0xff).toUByte()
        this.raw[3] = ((canBytes ushr 0 ) and 0xff).toUByte()
        this.raw[4] = dlc
        // At most 8 data bytes are kept; any extra bytes are dropped, and fewer leave zeros.
        data.copyInto(this.raw, 5, 0, minOf(data.size, 8))
    }

    /**
     * Construct object from raw incoming data.
     *
     * No error handling beyond limiting the copied length.
     */
    constructor(rawData: UByteArray) {
        raw = UByteArray( 13)
        rawData.copyInto(raw, 0, 0, minOf(rawData.size, 13))
        // Each mask and shift undoes the packing above. For example, register is bits 2-12 of
        // bytes 0-1, that is, bits 18-28 of the identifier.
        topThree = (((rawData.get(0).toInt() and 0xff) shr 5).toUByte())
        register = (((((rawData.get(0).toInt() and 0xff) shl 8) or
                (rawData.get(1).toInt() and 0xff)) and 0x1ffc) shr 2).toUShort()
        deviceType = (((((rawData.get(1).toInt() and 0xff) shl 8) or
                (rawData.get(2).toInt() and 0xff)) and 0x03f8) shr 3).toUByte()
        index = (((((rawData.get(2).toInt() and 0xff) shl 8) or
                (rawData.get(3).toInt() and 0xff)) and 0x0780) shr 7).toUByte()
        busId = (((rawData.get(3).toInt()) and 0x7f).toUByte())
        dlc = (((rawData.get(4).toInt()) and 0x7f).toUByte())
    }

    /**
     * Construct frame which is compatible with the device
     */

    fun constructFrame() : UByteArray {
        // The frame is one lead byte, 4 identifier bytes, the dlc, then dlc data bytes. For
        // example, dlc=3 gives 9 bytes.
        val can_frame = UByteArray((dlc.toInt() and 0xff) + 6)

        var can_bytes = (topThree.toInt() shl 29) or
                (register.toInt() shl 18) or
                (deviceType.toInt() shl 11) or
                (index.toInt() shl 7) or
                (busId.toInt() shl 0)

        can_frame[0] = 0x1Bu
        can_frame[1] = ((can_bytes ushr 24 ) and 0xff).toUByte()
        can_frame[2] = ((can_bytes ushr 16 ) and 0xff).toUByte()
        can_frame[3] = ((can_bytes ushr 8 ) and 0xff).toUByte()
        can_frame[4] = ((can_bytes ushr 0 ) and 0xff).toUByte()
        can_frame[5] = dlc

        val dataLength = (dlc.toInt() and 0xff)
        for (i in 0 until dataLength) {
            // Only the 8 data slots of raw are copied, so a dlc above 8 leaves the trailing frame
            // bytes zero.
            if ((i+5) < raw.size && (i+6) < can_frame.size)
            can_frame[i+6] = raw[i+5]
        }
        return can_frame
    }
}
