/*
 * Tests the file-based helpers on theBluetoothManager directly, without the timer or the bus. It
 * checks which saved .pkg file matches a CAN device, the version to install read from that file's
 * name, whether the device is up to date, and how the selected device's image is loaded into
 * fileArray. Each test starts from freshProcess and points theContext at the application, whose
 * filesDir holds the files the test writes.
 */
package com.seldavik.updater

import com.seldavik.updater.ble.CANDevice
import com.seldavik.updater.ble.canFirmwareUpdateLoadFile
import com.seldavik.updater.ble.getFirmwareToInstallVersion
import com.seldavik.updater.ble.isFirmwareUpToDate
import com.seldavik.updater.ble.theBluetoothManager
import com.seldavik.updater.stubs.freshProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FirmwareFilesTest {
    /**
     * Builds the same MNGP2 device each time, varying only its version.
     */
    private fun device(version: String) = CANDevice("MNGP2 STD 3C4D", "STD", "MNGP2-Main", version, false, 0x14u, 1u, 21u, 0x20u, 1u, 1)
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        freshProcess()
        theBluetoothManager.theContext = context
    }

    @Test
    fun versions_come_from_the_latest_file_name_not_its_path() {
        // The check only means something when filesDir's own path contains an underscore, which
        // would upset any parsing of '_' over the whole path instead of the file name.
        assertTrue(context.filesDir.absolutePath.contains('_'))
        listOf("mngp2_std_21_24010100_app.pkg", "mngp2_std_21_24020800_app.pkg", "blna_200_21_24030100_app.pkg")
            .forEach { File(context.filesDir, it).writeBytes(ByteArray(10)) }

        assertEquals("24.02.08.00", theBluetoothManager.getFirmwareToInstallVersion(device("24.01.05.00")))
        assertTrue(theBluetoothManager.isFirmwareUpToDate(device("24.02.08.00")))
        assertFalse(theBluetoothManager.isFirmwareUpToDate(device("24.01.05.00")))
        // Changing only spec to 22 makes the same version no longer count as up to date.
        assertFalse(theBluetoothManager.isFirmwareUpToDate(device("24.02.08.00").copy(spec = 22u)))
    }

    @Test
    fun aLatestFileNameWithoutAWholeVersionGivesNoVersionToInstall() {
        // The first name has no version part and the second has only two digits. Files accumulate
        // across the loop, so the second round has both files, and each round must give an empty
        // version and a device that is not up to date.
        for (name in listOf("mngp2_std_21.pkg", "mngp2_std_21_25.pkg")) {
            File(context.filesDir, name).writeBytes(ByteArray(10))
            assertEquals("", theBluetoothManager.getFirmwareToInstallVersion(device("24.01.05.00")))
            assertFalse(theBluetoothManager.isFirmwareUpToDate(device("24.01.05.00")))
        }
    }

    @Test
    fun theLoadedImageIsTheSelectedDevicesOwnFileOrNone() {
        File(context.filesDir, "blna_200_21_24030100_app.pkg").writeBytes(ByteArray(300) { 1 })
        File(context.filesDir, "lilrosie_re_21_24010100_app.pkg").writeBytes(ByteArray(10) { 2 })
        val barcelona = CANDevice("Barcelona 200 FFEE", "200", "Barcelona-East", "24.01.05.00", false, 0x2Cu, 1u, 21u, 0x21u, 0xC0FFEEu, 1)
        val rosie = CANDevice("Rosie RE 0001", "RE", "Rosie", "24.01.01.00", false, 0x30u, 1u, 21u, 0x22u, 1u, 2)
        theBluetoothManager.candevices.addAll(listOf(barcelona, rosie))

        theBluetoothManager.selectedCanDeviceUuid = barcelona.uuid
        theBluetoothManager.canFirmwareUpdateLoadFile()
        // The 300 bytes come back padded with zeros to 512, which is two blocks of 256.
        assertEquals(List(300) { 1.toByte() } + List(212) { 0.toByte() }, theBluetoothManager.fileArray)
        // Little Rosie's file is not Rosie's, and Barcelona's image is not sent on to another device
        theBluetoothManager.selectedCanDeviceUuid = rosie.uuid
        theBluetoothManager.canFirmwareUpdateLoadFile()
        // fileArray is replaced, so nothing from the earlier load remains.
        assertEquals(listOf<Byte>(), theBluetoothManager.fileArray)
    }
}
