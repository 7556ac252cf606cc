package com.seldavik.updater

import com.seldavik.updater.ble.CRC16Checksum
import com.seldavik.updater.ble.CanPacket
import org.junit.Assert.assertEquals
import org.junit.Test

class ProtocolTest {
    @Test
    fun crc16MatchesValuesWorkedOutByHand() {
        // One byte 0x00: (0xFFFF shr 8) xor table16[0xFF] = 0x00FF xor 0x4040
        assertEquals(0x40BF, CRC16Checksum.crc16(listOf(0)).toInt())
        // Register 0xFFFF, reflected polynomial 0xA001: the check value of "123456789" is 0x4B37
        assertEquals(0x4B37, CRC16Checksum.crc16("123456789".toByteArray().toList()).toInt())
        // With no bytes, the start value 0xFFFF comes back unchanged.
        assertEquals(0xFFFF, CRC16Checksum.crc16(emptyList()).toInt())
    }

    @Test
    fun canFrameLayoutRoundTrips() {
        // 3 shl 29 | 1015 shl 18 | 111 shl 11 | 0 shl 7 | 0x20 = 0x6FDF7820
        val packet = CanPacket(3u, 1015u, 111u, 0u, 0x20u, 2u, ubyteArrayOf(0xABu, 0xCDu))
        val frame = packet.constructFrame()
        // The first byte, 0x1B, comes before the 4-byte ID, then the DLC and the data.
        assertEquals(listOf(0x1B, 0x6F, 0xDF, 0x78, 0x20, 0x02, 0xAB, 0xCD), frame.map { it.toInt() })

        // The parser takes the frame without that first byte.
        val parsed = CanPacket(frame.copyOfRange(1, frame.size))
        assertEquals(3, parsed.topThree.toInt())
        assertEquals(1015, parsed.register.toInt())
        assertEquals(111, parsed.deviceType.toInt())
        assertEquals(0x20, parsed.busId.toInt())
        assertEquals(2, parsed.dlc.toInt())
        // raw holds the ID, the DLC, then the data, so raw[6] is the second data byte.
        assertEquals(0xCD, parsed.raw[6].toInt())
    }
}
