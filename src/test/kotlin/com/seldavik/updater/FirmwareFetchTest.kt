package com.seldavik.updater

import com.seldavik.updater.activities.MainActivity
import com.seldavik.updater.ble.theBluetoothManager
import com.seldavik.updater.stubs.AppSession
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

/** MainActivity's own timer against the update server stand-in. */
@RunWith(RobolectricTestRunner::class)
class FirmwareFetchTest {
    private val filesDir = RuntimeEnvironment.getApplication().filesDir
    private val status get() = theBluetoothManager.mainViewActivityString

    @Test
    fun theTimerFetchesTheListThenEachFile() {
        val names = listOf("blna_200_21_24030100_app.pkg", "mngp2_std_21_24020800_app.pkg")
        val release = Files.createTempDirectory("release").toFile()
        names.forEach { File("stubs/release", it).copyTo(File(release, it)) }
        File(release, "release_map.json").writeText(names.joinToString(",", "[", "]") { "\"$it\"" })

        AppSession(MainActivity::class.java, release).use { session ->
            val shown = mutableListOf(status)
            assertTrue(session.runUntil(10.0) {
                if (shown.last() != status) shown += status
                status == "All Firmware Files Downloaded" && theBluetoothManager.softwareList.size == 2
            })
            assertEquals(listOf("", "Fetching Firmware List...", "Downloading Firmware Files...", "All Firmware Files Downloaded"), shown)
            assertEquals(names, theBluetoothManager.softwareList.map { it.name })
            assertEquals(listOf("24.03.01.00", "24.02.08.00"), theBluetoothManager.softwareList.map { it.version })
            names.forEach { assertArrayEquals(File(release, it).readBytes(), File(filesDir, it).readBytes()) }
        }
    }

    @Test
    fun withTheServerDownTheSavedListIsUsedWhenThereIsOne() {
        for (saved in listOf(false, true)) {
            AppSession(MainActivity::class.java).use { session ->
                session.server.stop()
                if (saved) File(filesDir, "release_map.json").writeText("[]")
                assertTrue(session.runUntil(10.0) { status.startsWith("Unable to Fetch Firmware List") })
                val expected = if (saved) "Unable to Fetch Firmware List\nUsing Saved Local Firmware Files" else "Unable to Fetch Firmware List"
                assertEquals(expected, status)
            }
        }
    }

    @Test
    fun deleteAllEmptiesTheListAndTheNextFetchFillsItAgain() {
        AppSession(MainActivity::class.java).use { session ->
            assertTrue(session.runUntil(10.0) { theBluetoothManager.softwareList.size == 3 })
            session.tap("Settings")
            assertTrue("mngp2_std_21_24020800_app.pkg" in session.screen())
            session.tap("Delete All Firmware and Download Again")
            assertTrue(theBluetoothManager.softwareList.isEmpty())
            assertTrue(filesDir.listFiles()!!.none { it.name.endsWith(".pkg") || it.name == "release_map.json" })
            assertTrue(session.runUntil(10.0) { theBluetoothManager.softwareList.size == 3 })
            assertTrue(session.screen().containsAll(listOf("Delete All Firmware and Download Again", "blna_200_21_24030100_app.pkg")))
            assertTrue(File(filesDir, "blna_200_21_24030100_app.pkg").exists())
        }
    }
}
