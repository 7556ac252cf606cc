/*
 * This activity hosts a Compose navigation UI and drives two background jobs from one periodic
 * tick. One is a BLE scan that hands the first device whose name matches to theBluetoothManager.
 * The other is a firmware fetch state machine that downloads a JSON release map, then each listed
 * .pkg file, into the app's files directory. The tick runs on a single-thread scheduler but posts
 * its work to the UI thread, and downloads report back on the main dispatcher, so the shared lists
 * and the flags this file writes are changed on the main thread. downloadFirmwareList must finish
 * before processFirmwareList, which reads the map that the first one saved.
 */
package com.seldavik.updater.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.http.HttpResponseCache
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.seldavik.updater.activities.ui.theme.SeldaVikTheme

import com.seldavik.updater.ble.DownloadedSoftware
import com.seldavik.updater.ble.FirmwareFetchState.firmwareFetchGetFiles
import com.seldavik.updater.ble.FirmwareFetchState.firmwareFetchGetList
import com.seldavik.updater.ble.FirmwareFetchState.firmwareFetchGotAllFiles
import com.seldavik.updater.ble.FirmwareFetchState.firmwareFetchNotStared
import com.seldavik.updater.ble.FirmwareFetchState.firmwareFetchTimeout
import com.seldavik.updater.ble.anyFileDownloaded
import com.seldavik.updater.ble.firmwareActivityLastTickCount
import com.seldavik.updater.ble.firmwareActivityTickCount
import com.seldavik.updater.ble.firmwareFetchState
import com.seldavik.updater.ble.firmwareFileDateList
import com.seldavik.updater.ble.firmwareFileList
import com.seldavik.updater.ble.printWithDate
import com.seldavik.updater.ble.theBluetoothManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.attribute.FileTime
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException

/**
 * Lifecycle ties the tick to visibility: onResume creates the scheduler and onPause shuts it down.
 * Scans, firmware timeouts and manager ticks therefore advance only while the activity is resumed.
 */
class MainActivity : ComponentActivity() {

    /**
     * lateinit because it is created in startPeriodicTask; a shut-down executor cannot be
     * restarted, so a new one replaces it on each resume.
     */
    private lateinit var periodicTaskExecutor: ScheduledExecutorService
    /**
     * Main-dispatcher scope; downloadFile moves the network and disk work to Dispatchers.IO and
     * returns here for every state update.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Lazy, so the system service is first fetched when promptEnableBluetooth or a scan needs it;
     * that first access also gives theBluetoothManager the application context.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        theBluetoothManager.theContext = applicationContext
        bluetoothManager.adapter
    }
    private val bleScanner by lazy {
        bluetoothAdapter.bluetoothLeScanner
    }

    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()

    /**
     * True between a successful startScan and stopScan; the tick reads it to stop scanning once
     * theBluetoothManager reports a characteristic.
     */
    private var isScanning = false
    private var isSetup = false
    /**
     * Holds one entry per device address for the current scan; startBleScan empties it so every
     * device is checked again.
     */
    private val scanResults = mutableListOf<ScanResult>()
    /** The firmware files processFirmwareList asked for that have not arrived yet. */
    private val pendingDownloads = mutableSetOf<String>()
    /**
     * Registered at construction, as the Activity Result API requires before the activity starts;
     * a cancelled or refused request leads straight to another prompt.
     */
    private val bluetoothEnablingResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            promptEnableBluetooth()
        }
    }


    /**
     * Each tick runs these steps in order: stop a scan that has produced a connection, start a
     * scan that Connect asked for, then advance the manager and the firmware fetch. Posting to the
     * UI thread keeps the BLE calls and the shared state off the scheduler thread.
     */
    private val periodicTaskRunnable = Runnable {
        runOnUiThread {

            if (isScanning) {
                if (theBluetoothManager.canCharacteristic != null) {
                    stopBleScan()
                }
            }
            // The flag is cleared before startBleScan, so a missing permission leads to one
            // permission request rather than one per tick.
            if (wantToStartBTSCan) {
                wantToStartBTSCan = false
                startBleScan()
            }

            theBluetoothManager.timerTick()
            firmwareActivityTimer()

        }
    }

    private val scanCallback = object : ScanCallback() {

        override fun onScanFailed(errorCode: Int) {
        }

        // Repeat advertisements from a known address only replace the stored result, so the name
        // test and the connect below run only on a device's first sighting in a scan.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            result.let { scanResult ->
                val indexQuery = scanResults.indexOfFirst { it.device.address == scanResult.device.address }
                if (indexQuery != -1) { // A scan result already exists with the same address
                    scanResults[indexQuery] = scanResult
                } else {
                    // Inside with(device), name and address are the device's, and this is the
                    // device passed to connect; the activity is reached as this@MainActivity.
                    with(scanResult.device) {

                        Log.i("BLE", "Found BLE device! Name: ${name ?: "Unnamed"}, address: $address")
                        if (name != null) {
                            if (name.contains("MNGP2")) {
                                Log.i("BLE", "Found MNGP2 device! Name: ${name ?: "Unnamed"}, address: $address")
                                // The scan is stopped and the manager's discovered list is emptied
                                // before connecting, so later results cannot start a second
                                // connection.
                                stopBleScan()
                                theBluetoothManager.discoveredevices.clear()
                                theBluetoothManager.connect(this, this@MainActivity)
                            }
                        }

                    }
                    scanResults.add(scanResult)
                }

            }
        }
    }

    /**
     * Without the permissions this returns quietly; the permissions themselves are requested only
     * by startBleScan.
     */
    private fun promptEnableBluetooth() {
        if (!hasRequiredBluetoothPermissions(this)) {
            return
        }else{
            if (!bluetoothAdapter.isEnabled) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                bluetoothEnablingResult.launch(enableBtIntent)
            }
        }
    }

    /**
     * Without the permissions it requests them with request code 1 and returns without scanning;
     * with them it scans with no filters in low-latency mode.
     */
    private fun startBleScan() {
        if (!hasRequiredBluetoothPermissions(this)) {
            requestRelevantBluetoothPermissions(this, 1)
        }else{
            isSetup = true
            scanResults.clear()
            bleScanner.startScan(null, scanSettings, scanCallback)
            isScanning = true
        }
    }

    /**
     * If the permissions have been revoked, the scan is left running and isScanning stays true, so
     * the next tick tries again.
     */
    private fun stopBleScan() {
        if (hasRequiredBluetoothPermissions(this)) {
            bleScanner.stopScan(scanCallback)
            isScanning = false
        }
    }

    /**
     * Turns a JSON array into strings, e.g. ["a.pkg","b.pkg"] gives a two-element array; malformed
     * text or a top-level object logs the stack trace and returns null.
     */
    fun parseJsonListToStringArray(jsonString: String): Array<String>? {
        return try {
            val jsonArray = JSONArray(jsonString)
            Array(jsonArray.length()) { i -> jsonArray.getString(i) }
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }


    /**
     * Canonicalises both paths and accepts only a target strictly below filesDir. "a.pkg" gives
     * filesDir/a.pkg, "../x" gives null, and "sub/.." resolves to filesDir itself, which lacks the
     * trailing separator and also gives null.
     */
    private fun resolveInFilesDir(fileName: String): File? {
        return try {
            val base = applicationContext.filesDir.canonicalFile
            val target = File(base, fileName).canonicalFile
            if (target.path.startsWith(base.path + File.separator)) target else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Copies the stream in 4096-byte chunks into filesDir, overwriting any file of that name. Any
     * IOException, including a rejected name, is logged and turned into null, and the input stream
     * is closed on every path.
     */
    internal fun saveFileToInternalStorage(inputStream: InputStream, fileName: String): File? {
        return try {

            val file = resolveInFilesDir(fileName) ?: throw IOException("Invalid file name: $fileName")
            val outputStream = FileOutputStream(file)

            val buffer = ByteArray(4096)
            var bytesRead: Int

            try {
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
            } catch (e: IOException) {
                // A part-written file would later pass for a downloaded one
                file.delete()
                throw e
            } finally {
                outputStream.close()
            }

            Log.i("BLE", "File saved successfully to: ${file.absolutePath}")
            file
        } catch (e: IOException) {
            Log.i("BLE", "Error saving file: ${e.message}")
            null
        } finally {
            inputStream.close()
        }
    }
    /**
     * Reads the whole file as text using the library's default charset; an absent file or a read
     * error gives null.
     */
    private fun readFileFromInternalStorage(fileName: String): String? {
        return try {
            val file = File(applicationContext.filesDir, fileName)
            if (!file.exists()) {
                Log.i("BLE", "File does not exist: $fileName")
                return null
            }
            file.readText()
        } catch (e: IOException) {
            Log.i("BLE", "Error reading file: ${e.message}")
            null
        }
    }
    /**
     * Fire-and-forget: the caller learns the outcome only through the flags and lists set on the
     * main thread. The local name is the last URL segment, e.g. ".../release/a.pkg" is saved as
     * "a.pkg".
     */
    fun downloadFile(fileUrl: String) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val url = URL(fileUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connect()

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    // The connection is closed before the throw, and the catch below turns the
                    // error into a log line and a cleared downloadingReleaseMap.
                    throw IOException("Server returned HTTP ${connection.responseCode}: ${connection.responseMessage}").also { connection.disconnect() }
                }

                val inputStream = connection.inputStream

                val fileName = fileUrl.substringAfterLast("/")

                val fileUri = saveFileToInternalStorage(inputStream, fileName)

                withContext(Dispatchers.Main) {
                    if (fileUri != null) {
                        Log.i("BLE", "Main Activity 1 File downloaded successfully to: $fileUri")
                        // update theBluetoothManager.softwareList
                        // and firmwareFileList
                        if(theBluetoothManager.downloadingReleaseMap){
                            // This is the transition that firmwareActivityTimer polls for in its
                            // firmwareFetchGetList state.
                            theBluetoothManager.downloadingReleaseMap = false
                            theBluetoothManager.downloadedReleaseMap = true
                        }
                        anyFileDownloaded = true
                        // Re-downloading a file already listed does not add a duplicate; a new
                        // file is stamped with the current time and the software list is rebuilt.
                        if(!firmwareFileList.contains(fileName)) {
                            firmwareFileList.add(fileName)
                            firmwareFileDateList.add(FileTime.from(java.time.Instant.now()))
                            populateSoftwareList()
                        }
                        // remove is true only for a name processFirmwareList queued, so the
                        // release map itself never counts. Example: with {a.pkg, b.pkg} pending,
                        // a.pkg leaves {b.pkg} and b.pkg empties the set, which sets
                        // areAllFilesDownloaded. A failed file stays pending.
                        if (pendingDownloads.remove(fileName) && pendingDownloads.isEmpty()) {
                            theBluetoothManager.areAllFilesDownloaded = true
                        }

                    } else {
                        Log.i("BLE", "Main Activity 1 Failed to download and save the file.")
                        if(theBluetoothManager.downloadingReleaseMap){
                            theBluetoothManager.downloadingReleaseMap = false
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Log.i("BLE", "Main Activity 1 Error downloading file: ${e.message}")
                    if(theBluetoothManager.downloadingReleaseMap){
                        theBluetoothManager.downloadingReleaseMap = false
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The firmware fetch needs the context before, or without, the Bluetooth permissions
        theBluetoothManager.theContext = applicationContext
        // The UI is drawn edge to edge, and MainActivityScreen's navigation graph becomes the
        // content.
        enableEdgeToEdge()
        setContent {
            MainActivityScreen()
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so Bluetooth that was switched off while the activity was
        // hidden prompts again.
        promptEnableBluetooth()
        startPeriodicTask()
    }

    override fun onPause() {
        super.onPause()
        // Stopping here pauses the fetch timeouts, since they count ticks rather than wall-clock
        // time.
        stopPeriodicTask()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::periodicTaskExecutor.isInitialized && !periodicTaskExecutor.isShutdown) {
            periodicTaskExecutor.shutdownNow()
        }
    }

    /**
     * The guard prevents a second executor when one is already running. Ticks begin after 2000 ms,
     * then each starts 250 ms after the previous one ended; the runnable only posts to the UI
     * thread, so the spacing is roughly 250 ms.
     */
    private fun startPeriodicTask() {
        if (!::periodicTaskExecutor.isInitialized || periodicTaskExecutor.isShutdown) {
            periodicTaskExecutor = Executors.newSingleThreadScheduledExecutor()
            periodicTaskExecutor.scheduleWithFixedDelay(periodicTaskRunnable, 2000, 250, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Waits up to 250 ms for a running tick, then forces shutdown; on interruption it forces
     * shutdown and restores the thread's interrupt flag.
     */
    private fun stopPeriodicTask() {
        if (::periodicTaskExecutor.isInitialized && !periodicTaskExecutor.isShutdown) {
            periodicTaskExecutor.shutdown()
            try {
                if (!periodicTaskExecutor.awaitTermination(250, TimeUnit.MILLISECONDS)) {
                    periodicTaskExecutor.shutdownNow()
                }
            } catch (e: InterruptedException) {
                periodicTaskExecutor.shutdownNow()
                Thread.currentThread().interrupt()
            }
        }
    }
    /**
     * The flags are set before the download starts so the state machine sees a fetch in progress.
     * Removing the installed HTTP response cache keeps a stored copy of the map from being served
     * instead of the server's current one.
     */
    fun downloadFirmwareList() {

        printWithDate("downloadFirmwareList")
        theBluetoothManager.downloadingReleaseMap = true
        theBluetoothManager.downloadedReleaseMap = false
        val responseCache = HttpResponseCache.getInstalled()
        if (responseCache != null) {
            try {
                responseCache.delete()
            } catch (e: IOException) {

                e.printStackTrace()
            }
        }
        val fileUrl = releaseBaseUrl + "release_map.json"
        downloadFile(fileUrl)
    }
    /**
     * Registers each listed .pkg that is already on disk, dated by its modification time, and
     * queues a download for each one missing. It runs on the main thread, and downloads report on
     * it too, so no completion can land before the flags are reset below; areAllFilesDownloaded is
     * set here only when nothing was queued.
     */
    fun processFirmwareList() {

        val theFile = readFileFromInternalStorage("release_map.json")

        if (theFile != null) {

            val fileList: Array<String>? = parseJsonListToStringArray(theFile)

            if (fileList != null) {
                theBluetoothManager.downloadingFiles = true
                var anyFilesToDownload = false
                // Pending names from an earlier pass are dropped, so only this pass's downloads
                // can complete the set.
                pendingDownloads.clear()

                printWithDate(fileList.toString())

                for (file in fileList) {

                    // Entries without ".pkg" in the name, or that would resolve outside filesDir,
                    // are skipped and neither registered nor downloaded.
                    if(file.contains(".pkg") && resolveInFilesDir(file) != null) {
                        if (checkFileExists(file)) {


                            printWithDate(file)
                            if (!firmwareFileList.contains(file)) {
                                firmwareFileList.add(file)
                                var instant = java.time.Instant.now()
                                val file = File(applicationContext.filesDir, file)
                                try {
                                    if (file.exists()) {
                                        // A file found on disk keeps its own modification time;
                                        // the current time is used only when it has vanished.
                                        instant = java.time.Instant.ofEpochMilli(file.lastModified())
                                    }
                                } catch (e: IOException) {
                                }
                                firmwareFileDateList.add(FileTime.from(instant))
                                populateSoftwareList()
                            }
                        } else {
                            printWithDate(file)
                            val fileUrl = "$releaseBaseUrl$file"
                            anyFilesToDownload = true
                            pendingDownloads.add(file)
                            printWithDate("downloading $file")
                            downloadFile(fileUrl)
                            printWithDate("download started $file")
                        }
                    }
                }

                printWithDate("All Files Downloaded")
                theBluetoothManager.areAllFilesDownloaded = false
                theBluetoothManager.downloadingFiles = false

                if (!anyFilesToDownload) {
                    theBluetoothManager.areAllFilesDownloaded = true
                }
            }
        }
        printWithDate("processFirmwareList")
    }
    /**
     * Sets downloadedReleaseMap from whether a saved release_map.json exists; the timer uses this
     * to fall back to a map from an earlier run.
     */
    fun checkFirmwareListExists() {
        printWithDate("checking if firmware list exists")
        if (checkFileExists("release_map.json")) {
            theBluetoothManager.downloadedReleaseMap = true
            print("firmware list exists")
        } else {
            theBluetoothManager.downloadedReleaseMap = false
            print("firmware list does not exist")
        }
    }
    /**
     * Looks in the files directory of theBluetoothManager's context, so it returns false until
     * onCreate or the adapter setup has set that context.
     */
    fun checkFileExists(fileName: String): Boolean {
        if(theBluetoothManager.theContext != null) {
            val file = File(theBluetoothManager.theContext!!.filesDir, fileName)
            try {
                if (file.exists()) {
                    return true
                } else {
                    Log.i("BLE", "File does not exist: $fileName")
                    return false
                }
            } catch (e: IOException) {
                return false

            }
        }else{
            return false
        }

    }

    /**
     * Rebuilds softwareList from firmwareFileList, pairing each name by index with
     * firmwareFileDateList; both lists are appended together everywhere in this file. Names
     * without a version field are left out.
     */
    @SuppressLint("MutableCollectionMutableState")
    fun populateSoftwareList() {

        theBluetoothManager.softwareList.clear()

        var itemNumber = 0
        for (item in firmwareFileList) {
            val namearray = item.encodeToByteArray()
            var i = 0
            var c = 0
            // Skip to the third '_' in the file name; the version digits follow it
            while ((i < namearray.size) && (c < 3)) {
                while ((i < namearray.size) && (namearray[i] != '_'.code.toByte())) {
                    i++
                }
                c++
                if (c < 3) {
                    i++
                }
            }
            if (i + 8 < namearray.size) {

                val versionarray = mutableListOf<Byte>()
                versionarray.addAll(namearray.slice(i + 1..(i + 2)))
                versionarray.add('.'.code.toByte())
                versionarray.addAll(namearray.slice((i + 3)..(i + 4)))
                versionarray.add('.'.code.toByte())
                versionarray.addAll(namearray.slice((i + 5)..(i + 6)))
                versionarray.add('.'.code.toByte())
                versionarray.addAll(namearray.slice((i + 7)..(i + 8)))
                val version = versionarray.toByteArray().toString(Charsets.UTF_8)

                theBluetoothManager.softwareList.add(DownloadedSoftware(item, version, firmwareFileDateList[itemNumber]))
            }
            itemNumber++
        }


        if (theBluetoothManager.softwareList.size > 1) {
            // Sorted by the entries' name property, so the order does not depend on download
            // order.
            theBluetoothManager.softwareList.sortBy { it.name }
        }

    }

    /**
     * Advances the fetch by one step per tick, about every 250 ms. The map gets 20 ticks (roughly
     * 5 s) and the files get 120 ticks (roughly 30 s), both counted from the last state change.
     * The subtraction is unsigned and the last count never exceeds the current one, so it cannot
     * wrap.
     */
    fun firmwareActivityTimer(){

        firmwareActivityTickCount += 1u
        when(firmwareFetchState){
            firmwareFetchNotStared-> {
                firmwareFetchState = firmwareFetchGetList
                downloadFirmwareList()
                firmwareActivityLastTickCount = firmwareActivityTickCount
                theBluetoothManager.mainViewActivityString = "Fetching Firmware List..."
            }
            firmwareFetchGetList-> {

                if( (firmwareActivityTickCount- firmwareActivityLastTickCount) < 20u){
                    if (theBluetoothManager.downloadedReleaseMap) {
                        firmwareFetchState = firmwareFetchGetFiles
                        firmwareActivityLastTickCount = firmwareActivityTickCount
                        theBluetoothManager.mainViewActivityString = "Downloading Firmware Files..."
                        processFirmwareList()
                    }
                }
                else{
                    theBluetoothManager.mainViewActivityString = "Unable to Fetch Firmware List"
                    // The fallback uses a saved map from an earlier run. Without one, the state
                    // stays firmwareFetchGetList and this branch repeats on every tick.
                    checkFirmwareListExists()
                    if(theBluetoothManager.downloadedReleaseMap){
                        theBluetoothManager.mainViewActivityString = "Unable to Fetch Firmware List\n" + "Using Saved Local Firmware Files"
                        firmwareFetchState = firmwareFetchGotAllFiles
                        processFirmwareList()
                        // Any downloads processFirmwareList queued still run, but the state is
                        // already final, so they only update the lists when they arrive.
                        theBluetoothManager.areAllFilesDownloaded = true
                        populateSoftwareList()
                    }
                }
            }
            firmwareFetchGetFiles-> {

                if( (firmwareActivityTickCount- firmwareActivityLastTickCount) < 120u){
                    if(theBluetoothManager.areAllFilesDownloaded){
                        firmwareFetchState = firmwareFetchGotAllFiles
                        theBluetoothManager.mainViewActivityString = "All Firmware Files Downloaded"
                        populateSoftwareList()
                    }
                }else{
                    theBluetoothManager.mainViewActivityString = "Timeout Downloading Firmware Files"
                    // Pending downloads are not cancelled; they can still add files to the list
                    // after this state is reached.
                    firmwareFetchState = firmwareFetchTimeout
                }
            }
            // Both terminal states do nothing, and no code in this file moves the machine out of
            // them.
            firmwareFetchGotAllFiles->{

            }
            firmwareFetchTimeout->{

            }
        }
    }

    /**
     * releaseBaseUrl is read each time a URL is built, so changing it affects the next download.
     */
    companion object {
        /** Setting: the update server's release folder, which holds release_map.json and the files. */
        var releaseBaseUrl = "https://www.updates.example/release/"
    }

}

/** Set by the home screen's Connect; the periodic task then starts the scan. */
var wantToStartBTSCan = false

/** The permissions that BleManager checks, per API level. */
private fun relevantBluetoothPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From API 31 the runtime scan and connect permissions are required; fine location is also
        // included.
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        // Below API 31, only the legacy install-time Bluetooth permissions are checked.
        arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
    }

/**
 * True only when every permission for the running API level is granted.
 */
fun hasRequiredBluetoothPermissions(context: Context): Boolean =
    relevantBluetoothPermissions().all { ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

/**
 * The result goes to the activity's permission callback under the given request code.
 */
fun requestRelevantBluetoothPermissions(activity: Activity, requestCode: Int) {
    ActivityCompat.requestPermissions(activity, relevantBluetoothPermissions(), requestCode)
}

/**
 * The navigation controller is remembered across recompositions; the home screen is the start
 * route, and each route maps to one screen.
 */
@Composable
fun MainActivityScreen() {
    val navController = rememberNavController()
    SeldaVikTheme {
        NavHost(navController = navController, startDestination = Routes.HOME_SCREEN) {
            composable(Routes.HOME_SCREEN) { HomeScreen(navController) }
            composable(Routes.CAN_DEVICES_SCREEN) { CANDevicesListView(navController) }
            composable(Routes.SETTINGS1_SCREEN) { SettingsScreen() }
            composable(Routes.SETTINGS2_SCREEN) { SettingsDownloadedSoftwareView(navController) }
        }
    }
}

@Composable
fun HomeScreen(navController: NavController) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The status line shows the message that firmwareActivityTimer sets as the fetch advances.
        Text(theBluetoothManager.mainViewActivityString, textAlign = TextAlign.Center)
        listOf(
            "Connect" to Routes.CAN_DEVICES_SCREEN,
            "Settings" to Routes.SETTINGS1_SCREEN,
            "Downloaded Software" to Routes.SETTINGS2_SCREEN
        ).forEach { (label, route) ->
            Button(
                onClick = {
                    if (route == Routes.CAN_DEVICES_SCREEN) wantToStartBTSCan = true
                    navController.navigate(route)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Connect raises wantToStartBTSCan before navigating, and the next periodic tick
                // starts the scan.
                Text(label)
            }
        }
    }
}
