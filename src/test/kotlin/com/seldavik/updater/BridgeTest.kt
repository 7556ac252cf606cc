package com.seldavik.updater

import android.os.Looper
import com.seldavik.updater.activities.MainActivity
import com.seldavik.updater.ble.CanState
import com.seldavik.updater.ble.CANTX_CHARACTERISTIC_UUID
import com.seldavik.updater.ble.CanPacket
import com.seldavik.updater.ble.TX_CHARACTERISTIC_UUID
import com.seldavik.updater.ble.canState
import com.seldavik.updater.ble.theBluetoothManager
import com.seldavik.updater.stubs.AppSession
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Through MainActivity against the bridge stand-in with stubs/bus.txt and the sample release. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val session = AppSession(MainActivity::class.java)
    /**
     * This is the bridge's second bus device, whose received image the tests compare.
     */
    private val barcelona get() = session.bridge.devices[1]

    @After
    fun close() = session.close()

    private fun discover() {
        // Waits for the three release files to be downloaded before tapping Connect, then waits
        // for both bus devices to be discovered.
        assertTrue(session.runUntil(10.0) { theBluetoothManager.softwareList.size == 3 })
        session.tap("Connect")
        assertTrue(session.runUntil(10.0) { theBluetoothManager.numberofcandevices == 2 })
    }

    /** Steps the app's clock a millisecond at a time, so no bus exchange is passed over. */
    private fun stepUntil(condition: () -> Boolean) {
        // Allows at most 5000 one-millisecond steps, five seconds of app time, before failing.
        repeat(5000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        }
        fail("the update did not get there")
    }

    private fun startUpdate() {
        discover()
        session.tap("Barcelona-East")
        // The confirmation popup must name the device and the version of its release file before
        // the update starts.
        assertTrue(session.screen().containsAll(listOf("Device: Barcelona-East", "Version to install: 24.03.01.00")))
        session.tap("Start Update")
    }

    @Test
    fun connectDiscoversEachDeviceOfTheBus() {
        discover()
        assertTrue(session.screen().containsAll(listOf(
            "MNGP2 STD 3C4D", "MNGP2-Main", "24.02.08.00", "Up to date",
            "Barcelona 200 FFEE", "Barcelona-East", "24.01.05.00", "Update available"
        )))
    }

    @Test
    fun anUpdateBringsTheFilesBytesToTheDevice() {
        startUpdate()
        assertTrue(session.runUntil(10.0) { theBluetoothManager.firmwareUpdateProgress >= 1f })
        // Besides the completed progress, the screen shows the connection's RSSI as the bridge
        // reports it.
        assertTrue(session.screen().containsAll(listOf("100%", "RSSI: -58", "Update Complete!", "Close")))
        val file = File("stubs/release/blna_200_21_24030100_app.pkg").readBytes()
        // copyOf pads with zeros, or cuts, to nine blocks of 256 bytes, and the device must end up
        // holding exactly that.
        assertArrayEquals(file.copyOf(9 * 256), barcelona.image)
    }

    @Test
    fun anImageThatFailsTheDevicesCheckFailsTheUpdate() {
        startUpdate()
        // after the header went out with the image's CRC, the last block's bytes change
        stepUntil { canState == CanState.canFirmwareTransferHeaderResponse }
        // The byte is changed after the header has gone out, so the blocks sent no longer match
        // the CRC the device was given. The test expects the update to fail and the device to keep
        // no image.
        theBluetoothManager.fileArray[theBluetoothManager.fileArray.size - 1] = 1
        assertTrue(session.runUntil(10.0) { theBluetoothManager.firmwareUpdateProgress < 0f })
        assertTrue("Firmware Update Failed!" in session.screen())
        assertNull(barcelona.image)
    }

    @Test
    fun cancelSendsTheResetAndClearsTheFilter() {
        startUpdate()
        // Waits until at least one block has been asked for, so that the cancel lands
        // mid-transfer.
        stepUntil { theBluetoothManager.expectedBlock >= 1 }
        val before = session.bridge.writes.size
        session.tap("Cancel Update")
        val sent = session.bridge.writes.drop(before)
        // Parses each CAN write after its first byte and keeps the reset frames: register 0x0F,
        // one data byte, and that byte 0xFF. Cancel must send three of them.
        val resets = sent.filter { it.first == CANTX_CHARACTERISTIC_UUID }
            .map { CanPacket(it.second.copyOfRange(1, it.second.size).toUByteArray()) }
            .filter { it.register.toInt() == 0x0F && it.dlc.toInt() == 1 && it.raw[5].toInt() == 0xFF }
        assertEquals(3, resets.size)
        // The last write to the TX characteristic must be these three bytes, which the test name
        // calls clearing the filter.
        assertArrayEquals(byteArrayOf(0xBE.toByte(), 0x10, 0), sent.last { it.first == TX_CHARACTERISTIC_UUID }.second)
        assertFalse(theBluetoothManager.isFirmwareProgressPopupPresented)
        // A second of real time gives any late block the chance to reach the device before the
        // test checks that it stored no image.
        session.runFor(1.0)
        assertNull(barcelona.image)
    }
}
