/*
 * Stand-in for the Android host, not part of the app: Robolectric plays the phone. AppSession does
 * what the phone and its user would: a fresh process, the update server and bridge stand-ins, the
 * release URL setting pointed at the server, the Bluetooth and location permissions granted, the
 * adapter on, then MainActivity launched with its own timer and threads running, and another
 * activity, when one is named, opened in front of it by an intent. AppHost.run is the
 * README's start command: it follows a step file (wait SECONDS, tap TEXT, screen, shot FILE.png).
 */
package com.seldavik.updater.stubs

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.seldavik.updater.activities.MainActivity
import com.seldavik.updater.activities.wantToStartBTSCan
import com.seldavik.updater.ble.CanState
import com.seldavik.updater.ble.CanTimerState
import com.seldavik.updater.ble.FirmwareFetchState
import com.seldavik.updater.ble.canDiscoveryTimer
import com.seldavik.updater.ble.canRingBufferHead
import com.seldavik.updater.ble.canRingBufferTail
import com.seldavik.updater.ble.canState
import com.seldavik.updater.ble.canTimerState
import com.seldavik.updater.ble.discoveryCollectingDeviceInfo
import com.seldavik.updater.ble.firmwareFetchState
import com.seldavik.updater.ble.firmwareFileDateList
import com.seldavik.updater.ble.firmwareFileList
import com.seldavik.updater.ble.theBluetoothManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

class AppSession(
    activityClass: Class<out Activity>,
    releaseFolder: File = File("stubs/release"),
    busFile: File = File("stubs/bus.txt"),
    grantPermissions: Boolean = true
) : AutoCloseable {
    val server = UpdateServerStandIn(releaseFolder)
    val bridge = BridgeStandIn(busFile)
    private val launcher: ActivityController<MainActivity>
    private val front: ActivityController<out Activity>

    /** The activity in front: the launched one, or MainActivity. */
    val activity: Activity get() = front.get()

    init {
        freshProcess()
        val application = RuntimeEnvironment.getApplication()
        if (grantPermissions) {
            shadowOf(application).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        shadowOf(application.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // Robolectric runs an endless animation's frames at once; a scale of 0 ends them
        Settings.Global.putFloat(application.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        MainActivity.releaseBaseUrl = server.baseUrl
        bridge.start()
        // MainActivity is the launcher: its timer runs behind another activity opened by an intent
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        front = if (activityClass == MainActivity::class.java) launcher
            else Robolectric.buildActivity(activityClass, Intent(launcher.get(), activityClass)).setup()
    }

    /** Lets the app run for real time, its main looper kept in step with the clock. */
    fun runFor(seconds: Double) {
        runUntil(seconds) { false }
    }

    /** Runs the app until the condition holds, for at most the given seconds; says whether it held. */
    fun runUntil(seconds: Double, condition: () -> Boolean): Boolean {
        var now = System.nanoTime()
        val end = now + (seconds * 1e9).toLong()
        while (now < end) {
            if (condition()) return true
            Thread.sleep(5)
            val last = now
            now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
        }
        return condition()
    }

    /** Every text that the activity's window and its shown dialogs show after the next frame, in order. */
    fun screen(): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        return nodes().flatMap(::texts)
    }

    /** Clicks the node that shows the text (or the nearest clickable node around it). */
    fun tap(text: String) {
        var node: SemanticsNode? = nodes().firstOrNull { text in texts(it) } ?: error("nothing on the screen shows \"$text\"")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node) { "\"$text\" cannot be clicked" }.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Saves a picture of the window, with its shown dialogs drawn over it. */
    fun shot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { it.draw(canvas) }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun close() {
        bridge.disconnect()
        shadowOf(Looper.getMainLooper()).idle()
        bridge.stop()
        listOf(front, launcher).distinct().forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    private fun windows(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    // Robolectric draws no frames by itself, and a frame's draw is where Compose lays out changes
    private fun nodes(): List<SemanticsNode> = windows().flatMap(::composeRoots)
        .onEach { it.measureAndLayoutForTest() }
        .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()

}

/** Each launch stands for a new process: the app's process-wide state starts as it would. */
fun freshProcess() {
    // Compose keeps one UI dispatcher a JVM, bound to the Choreographer of its first test
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    listOf(dispatcher, dispatcher.frameClock).forEach { ReflectionHelpers.setField(it, "choreographer", Choreographer.getInstance()) }
    ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
    firmwareFetchState = FirmwareFetchState.firmwareFetchNotStared
    firmwareFileList.clear()
    firmwareFileDateList.clear()
    canState = CanState.canDiscoveryGetBusID
    canTimerState = CanTimerState.canTimerIdle
    discoveryCollectingDeviceInfo = false
    canRingBufferHead = 0
    canRingBufferTail = 0
    canDiscoveryTimer = 0
    wantToStartBTSCan = false
    with(theBluetoothManager) {
        theContext = null
        softwareList.clear()
        candevices.clear()
        numberofcandevices = 0
        bluetoothdevices.clear()
        discoveredevices.clear()
        foundBusIDs.clear()
        connectedDeviceDiscovered = false
        downloadingReleaseMap = false
        downloadedReleaseMap = false
        areAllFilesDownloaded = false
        mainViewActivityString = ""
        firmwareUpdateProgress = 0f
        isFirmwareProgressPopupPresented = false
        isFirmwareConfirmationPopupPresented = false
        canFirmwareUpdateRetryTimer = 0
        canFirmwareUpdateTimeoutTimer = 0
        expectedBlock = -1
        lastExpectedBlock = -2
    }
}

/** The start command: `mvn -q test -Dtest=AppHost` with the app.* properties of README.md. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun run() {
        val activity = Class.forName("com.seldavik.updater.activities." + System.getProperty("app.activity", "MainActivity"))
        AppSession(
            activity.asSubclass(Activity::class.java),
            File(System.getProperty("app.release", "stubs/release")),
            File(System.getProperty("app.bus", "stubs/bus.txt"))
        ).use { session ->
            File(System.getProperty("app.steps", "stubs/steps.txt")).readLines().map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .forEach { step ->
                    val argument = step.substringAfter(' ', "")
                    when (step.substringBefore(' ')) {
                        "wait" -> session.runFor(argument.toDouble())
                        "tap" -> session.tap(argument)
                        "screen" -> println(session.screen().joinToString("\n", postfix = "\n"))
                        "shot" -> session.shot(File(argument))
                        else -> error("unknown step: $step")
                    }
                }
        }
    }
}
