/*
 * Checks the app's screens through AppSession. It covers the home screen's buttons once the fetch
 * is done, each screen reached from there, each activity opened by intent on its own, and the
 * Connect button without Bluetooth permissions. Screen texts are read from Compose semantics, so
 * the assertions compare visible strings, either in order or by containment.
 */
package com.seldavik.updater

import android.Manifest
import android.bluetooth.BluetoothManager
import androidx.activity.ComponentActivity
import android.os.Looper
import com.seldavik.updater.activities.CANDevicesListActivity
import com.seldavik.updater.activities.MainActivity
import com.seldavik.updater.activities.SettingsActivity
import com.seldavik.updater.activities.wantToStartBTSCan
import com.seldavik.updater.ble.theBluetoothManager
import com.seldavik.updater.stubs.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun theHomeScreensButtonsLeadToEachScreen() {
        AppSession(MainActivity::class.java).use { session ->
            assertTrue(session.runUntil(10.0) {
                theBluetoothManager.softwareList.size == 3 && theBluetoothManager.mainViewActivityString == "All Firmware Files Downloaded"
            })
            // The exact list fixes the home screen's texts and their order once all files are
            // downloaded.
            assertEquals(listOf("All Firmware Files Downloaded", "Connect", "Settings", "Downloaded Software"), session.screen())
            // Goes back through the activity's back dispatcher, then idles the looper so the
            // previous screen is in place before the next tap.
            val back = { (session.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed(); shadowOf(Looper.getMainLooper()).idle() }

            session.tap("Downloaded Software")
            assertTrue(session.screen().containsAll(listOf("Downloaded Software", "mngp2_std_21_24010100_app.pkg", "24.01.01.00")))
            back()
            session.tap("Settings")
            assertTrue(session.screen().containsAll(listOf("Delete All Firmware and Download Again", "mngp2_std_21_24010100_app.pkg")))
            back()
            session.tap("Connect")
            // Right after Connect, the screen shows an RSSI of 0 and the scanning message, and a
            // connected device follows within two seconds.
            assertTrue(session.screen().containsAll(listOf("Connected RSSI: 0", "Scanning for devices...")))
            assertTrue(session.runUntil(2.0) { theBluetoothManager.connectedDevice != null })
        }
    }

    @Test
    fun eachActivityOpensItsScreen() {
        AppSession(CANDevicesListActivity::class.java).use {
            // Opened by intent in front of MainActivity, the device list shows only its starting
            // texts.
            assertEquals(listOf("Connected RSSI: 0", "Scanning for devices..."), it.screen())
        }
        AppSession(SettingsActivity::class.java).use {
            // Settings lists files only after the launcher's timer has downloaded them.
            assertTrue(it.runUntil(10.0) { theBluetoothManager.softwareList.size == 3 })
            assertTrue(it.screen().containsAll(listOf("Delete All Firmware and Download Again", "mngp2_std_21_24020800_app.pkg", "24.02.08.00")))
        }
    }

    @Test
    fun withoutPermissionsConnectAsksForThemAndStartsNoScan() {
        AppSession(MainActivity::class.java, grantPermissions = false).use { session ->
            session.tap("Connect")
            // Waits for wantToStartBTSCan to go false, then checks that no LE scan callback was
            // registered and that the permission request included connect and scan.
            assertTrue(session.runUntil(5.0) { !wantToStartBTSCan })
            val scanner = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
            assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
            // Robolectric records the last permission request the activity made.
            val requested = shadowOf(session.activity).lastRequestedPermission.requestedPermissions.toList()
            assertTrue(requested.containsAll(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)))
        }
    }
}
