package com.seldavik.updater

import com.seldavik.updater.ble.CANDevice
import com.seldavik.updater.ble.getFirmwareToInstallVersion
import com.seldavik.updater.ble.isFirmwareUpToDate
import com.seldavik.updater.ble.theBluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FirmwareFilesTest {
    private fun device(version: String) = CANDevice("MNGP2 STD 3C4D", "STD", "MNGP2-Main", version, false, 0x14u, 1u, 21u, 0x20u, 1u, 1)

    @Test
    fun versions_come_from_the_latest_file_name_not_its_path() {
        val context = RuntimeEnvironment.getApplication()
        theBluetoothManager.theContext = context
        assertTrue(context.filesDir.absolutePath.contains('_'))
        listOf("mngp2_std_21_24010100_app.pkg", "mngp2_std_21_24020800_app.pkg", "blna_200_21_24030100_app.pkg")
            .forEach { File(context.filesDir, it).writeBytes(ByteArray(10)) }

        assertEquals("24.02.08.00", theBluetoothManager.getFirmwareToInstallVersion(device("24.01.05.00")))
        assertTrue(theBluetoothManager.isFirmwareUpToDate(device("24.02.08.00")))
        assertFalse(theBluetoothManager.isFirmwareUpToDate(device("24.01.05.00")))
        assertFalse(theBluetoothManager.isFirmwareUpToDate(device("24.02.08.00").copy(spec = 22u)))
    }
}
