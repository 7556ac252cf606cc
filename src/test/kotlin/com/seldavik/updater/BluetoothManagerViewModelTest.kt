/*
 * Checks the timing of the simulated BluetoothManager view model against Robolectric's main
 * looper. Devices appear only after a connection delay. A firmware upload runs to completion for
 * one selected device and fails partway for another.
 */
package com.seldavik.updater

import android.os.Looper
import com.seldavik.updater.activities.BluetoothDevice
import com.seldavik.updater.activities.BluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BluetoothManagerViewModelTest {
    private val model = BluetoothManager()
    /**
     * Advances the looper in 100 ms steps, so work scheduled in one step runs before the next. Any
     * remainder under 100 ms is dropped, so advance(1400) is 14 steps.
     */
    private fun advance(millis: Long) = repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    @Test
    fun devicesAppearAfterTheConnectionDelay() {
        model.connectToDevice(BluetoothDevice("MNGP2", "MNGP2-Main", "24.02.08.00", 1u, "00:11:22:33:44:55"))
        // At 1400 ms the list is still empty, and at 1600 ms it holds four devices, so the delay
        // ends somewhere between the two.
        advance(1400)
        assertTrue(model.devices.isEmpty())
        advance(200)
        assertEquals(listOf(1u, 2u, 3u, 4u), model.devices.map { it.uuid })
    }

    @Test
    fun anUploadCompletesButFailsHalfWayForTheDeviceItsCommentNames() {
        model.selectedCanDeviceName = "MNGP2"
        model.selectedCanDeviceUuid = 1L
        model.startFirmwareUpload()
        advance(11_000)
        // After 11 s the upload for uuid 1 has reached full progress.
        assertTrue(model.firmwareUpdateProgress >= 1f)

        // With uuid 2 the progress sits between 30 and 50 percent after 4 s. Two seconds later it
        // becomes -1 while the progress popup stays shown.
        model.selectedCanDeviceUuid = 2L
        model.startFirmwareUpload()
        advance(4_000)
        assertTrue(model.firmwareUpdateProgress in 0.3f..0.5f)
        advance(2_000)
        assertEquals(-1f, model.firmwareUpdateProgress)
        assertTrue(model.isFirmwareProgressPopupPresented)
    }
}
