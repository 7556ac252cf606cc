package com.seldavik.updater

import com.seldavik.updater.activities.MainActivity
import com.seldavik.updater.ble.FirmwareFetchState
import com.seldavik.updater.ble.firmwareFetchState
import com.seldavik.updater.ble.theBluetoothManager
import com.seldavik.updater.stubs.AppSession
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files

/** MainActivity's own timer against the update server stand-in. */
@RunWith(RobolectricTestRunner::class)
class FirmwareFetchTest {
    private val filesDir = RuntimeEnvironment.getApplication().filesDir
    private val status get() = theBluetoothManager.mainViewActivityString

    /** A release folder whose release_map.json lists the names, holding the given files (name to bytes). */
    private fun release(names: List<String>, files: Map<String, ByteArray>): File {
        val release = Files.createTempDirectory("release").toFile()
        files.forEach { (name, bytes) -> File(release, name).writeBytes(bytes) }
        // release_map.json is a JSON array of names, such as ["a.pkg","b.pkg"]. A name listed
        // without bytes in files becomes a file the server cannot serve.
        File(release, "release_map.json").writeText(names.joinToString(",", "[", "]") { "\"$it\"" })
        return release
    }

    private fun sample(name: String) = File("stubs/release", name).readBytes()

    /** Runs the app until the condition holds; gives each status shown on the way, in order. */
    private fun AppSession.statusesUntil(seconds: Double, condition: () -> Boolean): List<String> {
        // The list starts with the status before anything runs, so an initial empty status is
        // recorded. A status is added only when it differs from the last one, so repeats collapse,
        // and a change that comes and goes between two checks is missed.
        val shown = mutableListOf(status)
        assertTrue(runUntil(seconds) {
            if (shown.last() != status) shown += status
            condition()
        })
        return shown
    }

    @Test
    fun theTimerFetchesTheListThenEachFile() {
        val names = listOf("blna_200_21_24030100_app.pkg", "mngp2_std_21_24020800_app.pkg")
        // Maps each name to the bytes of the sample file of the same name.
        val release = release(names, names.associateWith(::sample))

        AppSession(MainActivity::class.java, release).use { session ->
            val shown = session.statusesUntil(10.0) {
                status == "All Firmware Files Downloaded" && theBluetoothManager.softwareList.size == 2
            }
            // The empty first entry is the status before the timer's first tick.
            assertEquals(listOf("", "Fetching Firmware List...", "Downloading Firmware Files...", "All Firmware Files Downloaded"), shown)
            assertEquals(names, theBluetoothManager.softwareList.map { it.name })
            // Each version comes from the eight digits in its name, so 24030100 gives 24.03.01.00.
            assertEquals(listOf("24.03.01.00", "24.02.08.00"), theBluetoothManager.softwareList.map { it.version })
            // Each copy in filesDir must match the served file byte for byte.
            names.forEach { assertArrayEquals(File(release, it).readBytes(), File(filesDir, it).readBytes()) }
        }
    }

    @Test
    fun aListedFileThatNeverArrivesEndsInTheTimeoutNotInAllDownloaded() {
        // The second name is listed but has no file in the folder.
        val release = release(listOf("blna_200_21_24030100_app.pkg", "mngp2_std_21_24020800_app.pkg"),
            mapOf("blna_200_21_24030100_app.pkg" to sample("blna_200_21_24030100_app.pkg")))

        AppSession(MainActivity::class.java, release).use { session ->
            // the timeout comes 120 ticks of 250 ms after the list
            val shown = session.statusesUntil(40.0) {
                // Stops on either end state, so a wrong ending fails the assertion at once instead
                // of waiting out the 40 s.
                firmwareFetchState == FirmwareFetchState.firmwareFetchGotAllFiles || firmwareFetchState == FirmwareFetchState.firmwareFetchTimeout
            }
            // Filtering out empty strings keeps the three statuses the fetch shows, whether or not
            // the initial empty status was recorded.
            assertEquals(listOf("Fetching Firmware List...", "Downloading Firmware Files...", "Timeout Downloading Firmware Files"), shown.filter { it.isNotEmpty() })
            // Only the file that arrived makes it into softwareList.
            assertEquals(listOf("blna_200_21_24030100_app.pkg"), theBluetoothManager.softwareList.map { it.name })
        }
    }

    @Test
    fun aFileWhoseNameHasAShortVersionIsLeftOffTheList() {
        // The second name carries a two-digit version rather than the eight digits that make
        // a.b.c.d.
        val names = listOf("blna_200_21_24030100_app.pkg", "mngp2_std_21_25.pkg")
        // Both names get the same sample bytes, so only the name differs.
        val release = release(names, names.associateWith { sample("blna_200_21_24030100_app.pkg") })

        AppSession(MainActivity::class.java, release).use { session ->
            assertTrue(session.runUntil(10.0) { File(filesDir, "mngp2_std_21_25.pkg").exists() && status == "All Firmware Files Downloaded" })
            // Another half second gives any late update of the list time to happen.
            session.runFor(0.5)
            assertEquals(listOf("blna_200_21_24030100_app.pkg"), theBluetoothManager.softwareList.map { it.name })
        }
    }

    @Test
    fun aDownloadThatBreaksOffLeavesNoFileBehind() {
        AppSession(MainActivity::class.java).use { session ->
            val breaksOff = object : InputStream() {
                var left = 5000
                override fun read() = if (left-- > 0) 1 else throw IOException("connection reset")
            }
            // saveFileToInternalStorage must return null and leave no partial file under the name.
            assertNull((session.activity as MainActivity).saveFileToInternalStorage(breaksOff, "mngp2_std_21_24050100_app.pkg"))
            assertFalse(File(filesDir, "mngp2_std_21_24050100_app.pkg").exists())
        }
    }

    @Test
    fun withTheServerDownTheSavedListIsUsedWhenThereIsOne() {
        // the saved files are found whether or not the Bluetooth permissions are granted yet; files and
        // grants last for the whole test, so the cases without them come first
        for ((saved, granted) in listOf(false to false, true to false, true to true)) {
            AppSession(MainActivity::class.java, grantPermissions = granted).use { session ->
                session.server.stop()
                // Writes a saved release map naming one file, plus that file, into filesDir for
                // the fallback to find.
                if (saved) {
                    File(filesDir, "release_map.json").writeText("[\"mngp2_std_21_24020800_app.pkg\"]")
                    File(filesDir, "mngp2_std_21_24020800_app.pkg").writeBytes(sample("mngp2_std_21_24020800_app.pkg"))
                }
                assertTrue(session.runUntil(10.0) { status.startsWith("Unable to Fetch Firmware List") })
                // The second line of the status appears only when saved files exist.
                val expected = if (saved) "Unable to Fetch Firmware List\nUsing Saved Local Firmware Files" else "Unable to Fetch Firmware List"
                assertEquals(expected, status)
                assertEquals(if (saved) listOf("mngp2_std_21_24020800_app.pkg") else listOf(), theBluetoothManager.softwareList.map { it.name })
            }
        }
    }

    @Test
    fun deleteAllEmptiesTheListAndTheNextFetchFillsItAgain() {
        AppSession(MainActivity::class.java).use { session ->
            assertTrue(session.runUntil(10.0) { theBluetoothManager.softwareList.size == 3 })
            // Settings lists the downloaded files, so one of them must be shown there.
            session.tap("Settings")
            assertTrue("mngp2_std_21_24020800_app.pkg" in session.screen())
            session.tap("Delete All Firmware and Download Again")
            // Once the tap's looper work has run, the list is empty and filesDir holds no .pkg
            // files and no release map.
            assertTrue(theBluetoothManager.softwareList.isEmpty())
            assertTrue(filesDir.listFiles()!!.none { it.name.endsWith(".pkg") || it.name == "release_map.json" })
            // The timer then fetches the three release files again, and Settings shows them.
            assertTrue(session.runUntil(10.0) { theBluetoothManager.softwareList.size == 3 })
            assertTrue(session.screen().containsAll(listOf("Delete All Firmware and Download Again", "blna_200_21_24030100_app.pkg")))
            assertTrue(File(filesDir, "blna_200_21_24030100_app.pkg").exists())
        }
    }
}
