package com.seldavik.updater

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Looper
import com.seldavik.updater.ble.CanPacket
import com.seldavik.updater.ble.theBluetoothManager
import com.seldavik.updater.stubs.BridgeStandIn
import com.seldavik.updater.stubs.freshProcess
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Against a bridge with no devices on its bus: the test plays the device's side itself. */
@RunWith(RobolectricTestRunner::class)
class TheBluetoothManagerTest {
    private lateinit var bridge: BridgeStandIn

    @Before
    fun connect() {
        freshProcess()
        bridge = BridgeStandIn(File.createTempFile("bus", ".txt"))
        bridge.start()
        theBluetoothManager.connect(bridge.device, RuntimeEnvironment.getApplication())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun disconnect() {
        bridge.disconnect()
        bridge.stop()
    }

    /**
     * Builds a frame's bytes as the bridge would notify them, with bus ID 0x20, the caller's
     * register and device type, and the DLC set from the data's length. A frame is 6 bytes plus
     * its data.
     */
    private fun frame(register: Int, type: Int, data: ByteArray) =
        CanPacket(0u, register.toUShort(), type.toUByte(), 0u, 0x20u, data.size.toUByte(), data.toUByteArray()).constructFrame().toByteArray()

    @Test
    fun framesCutFromSplitAndJoinedNotificationsCompleteADiscovery() {
        val stream = frame(1008, 0x14, byteArrayOf(21, 0, 0x1A, 0x2B, 0x3C, 0x4D, 1)) +
            frame(1015, 111, byteArrayOf(0x1A, 0x2B, 0x3C, 0x4D)) +
            frame(1015, 112, "MNGP2-Ma".toByteArray()) +
            frame(1016, 112, "in      ".toByteArray()) +
            frame(1017, 112, byteArrayOf(24, 2, 8, 0))
        // a frame split across notifications, then several frames and parts in one
        bridge.notify(stream.copyOfRange(0, 5))
        // The frames are 13, 10, 14, 14 and 10 bytes long. Cutting at 5 and 30 leaves part of the
        // first frame in the first notification. The second notification finishes that frame,
        // carries the whole second frame (bytes 13 to 23) and starts the third.
        bridge.notify(stream.copyOfRange(5, 30))
        bridge.notify(stream.copyOfRange(30, stream.size))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val device = theBluetoothManager.candevices.single()
        assertEquals("MNGP2 STD 3C4D", device.deviceType)
        assertEquals("MNGP2-Main", device.name)
        // The name is joined from the two 8-byte parts with the trailing spaces dropped, and the
        // bytes 24, 2, 8, 0 read as 24.02.08.00.
        assertEquals("24.02.08.00", device.version)
        // The four uuid bytes are read most significant first, and the device type string ends
        // with the last four hex digits, 3C4D.
        assertEquals(0x1A2B3C4Du, device.uuid)
        // each reply was answered with the next request, to the announced bus ID
        val requests = bridge.writes.map { CanPacket(it.second.copyOfRange(1, it.second.size).toUByteArray()) }
        // Each request carries the register and device type of the reply it asks for. The first is
        // sent on the announcement, and each later one on the previous reply.
        assertEquals(listOf(1015 to 111, 1015 to 112, 1016 to 112, 1017 to 112), requests.map { it.register.toInt() to it.deviceType.toInt() })
        assertEquals(setOf(0x20), requests.map { it.busId.toInt() }.toSet())
    }

    @Test
    fun aLostVersionReplyIsAskedForAgainWhenTheDiscoveryTimerRunsOut() {
        val announcement = frame(1008, 0x14, byteArrayOf(21, 0, 0x1A, 0x2B, 0x3C, 0x4D, 1))
        // Everything up to the version reply arrives in one notification.
        bridge.notify(announcement + frame(1015, 111, byteArrayOf(0x1A, 0x2B, 0x3C, 0x4D)) +
            frame(1015, 112, "MNGP2-Ma".toByteArray()) + frame(1016, 112, "in      ".toByteArray()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // the version reply is lost: one second of the app's 250 ms ticks, then the next announcement
        repeat(5) { theBluetoothManager.timerTick() }
        bridge.notify(announcement)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val requests = bridge.writes.map { CanPacket(it.second.copyOfRange(1, it.second.size).toUByteArray()) }
        // The last two writes are the original version request and a single repeat, with no
        // earlier step asked for again between them.
        assertEquals(listOf(1017 to 112, 1017 to 112), requests.takeLast(2).map { it.register.toInt() to it.deviceType.toInt() })

        bridge.notify(frame(1017, 112, byteArrayOf(24, 2, 8, 0)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("24.02.08.00", theBluetoothManager.candevices.single().version)
    }

    @Test
    fun aWriteWaitsForThePreviousWritesCallback() {
        // This is the GATT client the manager opened on the connect in @Before.
        val gatt = shadowOf(bridge.device).bluetoothGatts.last()
        val bridgeSide = shadowOf(gatt).gattCallback
        val held = mutableListOf<Runnable>()
        // Swaps in a callback that holds each write completion, so the test decides when the
        // manager hears that a write finished.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                held += Runnable { bridgeSide.onCharacteristicWrite(gatt, characteristic, status) }
            }
        })
        val tx = theBluetoothManager.txCharacteristic!!
        theBluetoothManager.writeCharacteristic(bridge.device, tx, byteArrayOf(1))
        theBluetoothManager.writeCharacteristic(bridge.device, tx, byteArrayOf(2))
        // The second write is still queued, and only the first has reached the GATT client.
        assertArrayEquals(byteArrayOf(1), shadowOf(gatt).latestWrittenBytes)

        // Releasing the first completion lets the queued write go out.
        held.removeAt(0).run()
        assertArrayEquals(byteArrayOf(2), shadowOf(gatt).latestWrittenBytes)
        held.removeAt(0).run()
        // Restores the bridge's own callback for the teardown that follows.
        shadowOf(gatt).setGattCallback(bridgeSide)
    }
}
