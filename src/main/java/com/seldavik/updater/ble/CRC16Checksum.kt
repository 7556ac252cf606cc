/*
 * Computes a 16-bit checksum over a list of bytes, reading one entry of a 256-entry lookup table
 * for each byte. crc16 reads table16 but never writes it, and keeps its running value in a local
 * variable, so separate calls do not affect each other. Each step mixes the low byte of the
 * running checksum with the next message byte to pick a table entry, then combines that entry with
 * the checksum's high byte shifted down.
 */
package com.seldavik.updater.ble

object CRC16Checksum {
    /**
     * Holds 32 rows of 8 entries, so it has exactly 256 entries, one for each index 0..255 that
     * crc16 can compute; a lookup therefore never goes out of bounds, but moving or changing any
     * entry changes results for inputs that reach that position.
     */
    val table16 = arrayOf(0x0000u.toUShort(), 0xC0C1u.toUShort(), 0xC181u.toUShort(), 0x0140u.toUShort(), 0xC301u.toUShort(), 0x03C0u.toUShort(), 0x0280u.toUShort(), 0xC241u.toUShort(),
        0xC601u.toUShort(), 0x06C0u.toUShort(), 0x0780u.toUShort(), 0xC741u.toUShort(), 0x0500u.toUShort(), 0xC5C1u.toUShort(), 0xC481u.toUShort(), 0x0440u.toUShort(),
        0xCC01u.toUShort(), 0x0CC0u.toUShort(), 0x0D80u.toUShort(), 0xCD41u.toUShort(), 0x0F00u.toUShort(), 0xCFC1u.toUShort(), 0xCE81u.toUShort(), 0x0E40u.toUShort(),
        0x0A00u.toUShort(), 0xCAC1u.toUShort(), 0xCB81u.toUShort(), 0x0B40u.toUShort(), 0xC901u.toUShort(), 0x09C0u.toUShort(), 0x0880u.toUShort(), 0xC841u.toUShort(),
        0xD801u.toUShort(), 0x18C0u.toUShort(), 0x1980u.toUShort(), 0xD941u.toUShort(), 0x1B00u.toUShort(), 0xDBC1u.toUShort(), 0xDA81u.toUShort(), 0x1A40u.toUShort(),
        0x1E00u.toUShort(), 0xDEC1u.toUShort(), 0xDF81u.toUShort(), 0x1F40u.toUShort(), 0xDD01u.toUShort(), 0x1DC0u.toUShort(), 0x1C80u.toUShort(), 0xDC41u.toUShort(),
        0x1400u.toUShort(), 0xD4C1u.toUShort(), 0xD581u.toUShort(), 0x1540u.toUShort(), 0xD701u.toUShort(), 0x17C0u.toUShort(), 0x1680u.toUShort(), 0xD641u.toUShort(),
        0xD201u.toUShort(), 0x12C0u.toUShort(), 0x1380u.toUShort(), 0xD341u.toUShort(), 0x1100u.toUShort(), 0xD1C1u.toUShort(), 0xD081u.toUShort(), 0x1040u.toUShort(),
        0xF001u.toUShort(), 0x30C0u.toUShort(), 0x3180u.toUShort(), 0xF141u.toUShort(), 0x3300u.toUShort(), 0xF3C1u.toUShort(), 0xF281u.toUShort(), 0x3240u.toUShort(),
        0x3600u.toUShort(), 0xF6C1u.toUShort(), 0xF781u.toUShort(), 0x3740u.toUShort(), 0xF501u.toUShort(), 0x35C0u.toUShort(), 0x3480u.toUShort(), 0xF441u.toUShort(),
        0x3C00u.toUShort(), 0xFCC1u.toUShort(), 0xFD81u.toUShort(), 0x3D40u.toUShort(), 0xFF01u.toUShort(), 0x3FC0u.toUShort(), 0x3E80u.toUShort(), 0xFE41u.toUShort(),
        0xFA01u.toUShort(), 0x3AC0u.toUShort(), 0x3B80u.toUShort(), 0xFB41u.toUShort(), 0x3900u.toUShort(), 0xF9C1u.toUShort(), 0xF881u.toUShort(), 0x3840u.toUShort(),
        0x2800u.toUShort(), 0xE8C1u.toUShort(), 0xE981u.toUShort(), 0x2940u.toUShort(), 0xEB01u.toUShort(), 0x2BC0u.toUShort(), 0x2A80u.toUShort(), 0xEA41u.toUShort(),
        0xEE01u.toUShort(), 0x2EC0u.toUShort(), 0x2F80u.toUShort(), 0xEF41u.toUShort(), 0x2D00u.toUShort(), 0xEDC1u.toUShort(), 0xEC81u.toUShort(), 0x2C40u.toUShort(),
        0xE401u.toUShort(), 0x24C0u.toUShort(), 0x2580u.toUShort(), 0xE541u.toUShort(), 0x2700u.toUShort(), 0xE7C1u.toUShort(), 0xE681u.toUShort(), 0x2640u.toUShort(),
        0x2200u.toUShort(), 0xE2C1u.toUShort(), 0xE381u.toUShort(), 0x2340u.toUShort(), 0xE101u.toUShort(), 0x21C0u.toUShort(), 0x2080u.toUShort(), 0xE041u.toUShort(),
        0xA001u.toUShort(), 0x60C0u.toUShort(), 0x6180u.toUShort(), 0xA141u.toUShort(), 0x6300u.toUShort(), 0xA3C1u.toUShort(), 0xA281u.toUShort(), 0x6240u.toUShort(),
        0x6600u.toUShort(), 0xA6C1u.toUShort(), 0xA781u.toUShort(), 0x6740u.toUShort(), 0xA501u.toUShort(), 0x65C0u.toUShort(), 0x6480u.toUShort(), 0xA441u.toUShort(),
        0x6C00u.toUShort(), 0xACC1u.toUShort(), 0xAD81u.toUShort(), 0x6D40u.toUShort(), 0xAF01u.toUShort(), 0x6FC0u.toUShort(), 0x6E80u.toUShort(), 0xAE41u.toUShort(),
        0xAA01u.toUShort(), 0x6AC0u.toUShort(), 0x6B80u.toUShort(), 0xAB41u.toUShort(), 0x6900u.toUShort(), 0xA9C1u.toUShort(), 0xA881u.toUShort(), 0x6840u.toUShort(),
        0x7800u.toUShort(), 0xB8C1u.toUShort(), 0xB981u.toUShort(), 0x7940u.toUShort(), 0xBB01u.toUShort(), 0x7BC0u.toUShort(), 0x7A80u.toUShort(), 0xBA41u.toUShort(),
        0xBE01u.toUShort(), 0x7EC0u.toUShort(), 0x7F80u.toUShort(), 0xBF41u.toUShort(), 0x7D00u.toUShort(), 0xBDC1u.toUShort(), 0xBC81u.toUShort(), 0x7C40u.toUShort(),
        0xB401u.toUShort(), 0x74C0u.toUShort(), 0x7580u.toUShort(), 0xB541u.toUShort(), 0x7700u.toUShort(), 0xB7C1u.toUShort(), 0xB681u.toUShort(), 0x7640u.toUShort(),
        0x7200u.toUShort(), 0xB2C1u.toUShort(), 0xB381u.toUShort(), 0x7340u.toUShort(), 0xB101u.toUShort(), 0x71C0u.toUShort(), 0x7080u.toUShort(), 0xB041u.toUShort(),
        0x5000u.toUShort(), 0x90C1u.toUShort(), 0x9181u.toUShort(), 0x5140u.toUShort(), 0x9301u.toUShort(), 0x53C0u.toUShort(), 0x5280u.toUShort(), 0x9241u.toUShort(),
        0x9601u.toUShort(), 0x56C0u.toUShort(), 0x5780u.toUShort(), 0x9741u.toUShort(), 0x5500u.toUShort(), 0x95C1u.toUShort(), 0x9481u.toUShort(), 0x5440u.toUShort(),
        0x9C01u.toUShort(), 0x5CC0u.toUShort(), 0x5D80u.toUShort(), 0x9D41u.toUShort(), 0x5F00u.toUShort(), 0x9FC1u.toUShort(), 0x9E81u.toUShort(), 0x5E40u.toUShort(),
        0x5A00u.toUShort(), 0x9AC1u.toUShort(), 0x9B81u.toUShort(), 0x5B40u.toUShort(), 0x9901u.toUShort(), 0x59C0u.toUShort(), 0x5880u.toUShort(), 0x9841u.toUShort(),
        0x8801u.toUShort(), 0x48C0u.toUShort(), 0x4980u.toUShort(), 0x8941u.toUShort(), 0x4B00u.toUShort(), 0x8BC1u.toUShort(), 0x8A81u.toUShort(), 0x4A40u.toUShort(),
        0x4E00u.toUShort(), 0x8EC1u.toUShort(), 0x8F81u.toUShort(), 0x4F40u.toUShort(), 0x8D01u.toUShort(), 0x4DC0u.toUShort(), 0x4C80u.toUShort(), 0x8C41u.toUShort(),
        0x4400u.toUShort(), 0x84C1u.toUShort(), 0x8581u.toUShort(), 0x4540u.toUShort(), 0x8701u.toUShort(), 0x47C0u.toUShort(), 0x4680u.toUShort(), 0x8641u.toUShort(),
        0x8201u.toUShort(), 0x42C0u.toUShort(), 0x4380u.toUShort(), 0x8341u.toUShort(), 0x4100u.toUShort(), 0x81C1u.toUShort(), 0x8081u.toUShort(), 0x4040u.toUShort())

    /**
     * Reads the bytes in list order, so reordering them changes the result. An empty list returns
     * 0xFFFF, because the loop body never runs. The value is returned as-is, with no final XOR or
     * byte swap applied here.
     */
    fun crc16(message: List<Byte>): UShort {
        // This starting value feeds into every result, including the empty-list result, so
        // changing it changes every checksum this method produces.
        var checksum = 0xFFFFu.toUShort()
        // The index is the checksum's low byte XOR the message byte masked to 0..255. The mask
        // matters because Byte.toInt() sign-extends: byte -1 becomes 0xFFFFFFFF, and only masking
        // brings it back to 0xFF. Kotlin's infix and and xor share one precedence and group left
        // to right, so the trailing and 0xff applies to the whole XOR. Example for message [0x00]:
        // index = 0xFF xor 0x00 = 0xFF, table16[255] = 0x4040, 0xFFFF shr 8 = 0x00FF, so checksum
        // becomes 0x00FF xor 0x4040 = 0x40BF.
        message.forEach { number ->
            checksum = ((checksum.toInt() shr 8) xor table16[(checksum.toInt() and 0xff) xor (number.toInt() and 0xff) and 0xff].toInt()).toUShort()
        }
        // Every intermediate value stays within 0..0xFFFF, since the shifted high byte is at most
        // 0xFF and each table entry fits in 16 bits. The toUShort conversion in the loop therefore
        // never drops bits.
        return checksum
    }
}
