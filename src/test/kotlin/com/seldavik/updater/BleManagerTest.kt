package com.seldavik.updater

import android.Manifest
import android.os.Looper
import com.seldavik.updater.ble.BleManager
import com.seldavik.updater.ble.CAN_BRIDGE_SERVICE_UUID
import com.seldavik.updater.ble.CAN_CHARACTERISTIC_UUID
import com.seldavik.updater.ble.TX_CHARACTERISTIC_UUID
import com.seldavik.updater.stubs.BridgeStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
    private val application = RuntimeEnvironment.getApplication()
    private val bridge = BridgeStandIn(File.createTempFile("bus", ".txt")).apply { start() }
    private val manager = BleManager(application)
    private val service = CAN_BRIDGE_SERVICE_UUID.toString()

    @Test
    fun connectsWritesAndHandsNotificationsToItsListener() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        val heard = mutableListOf<ByteArray>()
        // Only notifications from the CAN characteristic are kept, so a notification arriving on
        // any other characteristic would leave heard empty and fail the single() check below.
        manager.setOnCharacteristicNotificationListener { characteristic, value ->
            if (characteristic.uuid == CAN_CHARACTERISTIC_UUID) heard += value
        }
        manager.connectToDevice("00:11:22:33:44:55")
        shadowOf(Looper.getMainLooper()).idle()
        manager.enableNotifications(service, CAN_CHARACTERISTIC_UUID.toString())
        manager.writeCharacteristic(service, TX_CHARACTERISTIC_UUID.toString(), byteArrayOf(0xBE.toByte(), 0x10, 0x21))
        // single() also asserts that the bridge has seen exactly one write so far, the one just
        // made.
        assertEquals(TX_CHARACTERISTIC_UUID, bridge.writes.single().first)
        assertArrayEquals(byteArrayOf(0xBE.toByte(), 0x10, 0x21), bridge.writes.single().second)

        bridge.notify(byteArrayOf(1, 2, 3))
        // Idles 100 ms of looper time so that any delayed hand-off of the notification to the
        // listener has run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertArrayEquals(byteArrayOf(1, 2, 3), heard.single())
    }

    @Test
    fun connectingAgainReleasesTheEarlierConnection() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        manager.connectToDevice("00:11:22:33:44:55")
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric's shadow device records each GATT client opened on it, and this is the one
        // from the first connect.
        val first = shadowOf(bridge.device).bluetoothGatts.single()
        manager.connectToDevice("00:11:22:33:44:55")
        shadowOf(Looper.getMainLooper()).idle()
        // A second connect to the same address must close the earlier client rather than leave it
        // open.
        assertTrue(shadowOf(first).isClosed)
    }

    @Test
    fun withoutPermissionsItDoesNotConnect() {
        // No permissions were granted in this test, so connectToDevice must not open any GATT
        // client on the device.
        manager.connectToDevice("00:11:22:33:44:55")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(bridge.device).bluetoothGatts.isEmpty())
    }
}
