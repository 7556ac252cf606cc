/*
 * Shows the devices on the bus and drives a firmware update through popups, reading and writing
 * the shared theBluetoothManager state. CANDevicesListView decides what to draw from two flags and
 * the progress value: the device list, a confirmation popup, a progress popup or an error popup.
 * Tapping a row selects the device and raises the confirmation flag. Start Update in the
 * confirmation popup loads the file, starts the upload and hands over to the progress popup, which
 * offers cancel or close. Rows register version listeners with DeviceVersionManager while they are
 * on screen, and KeepScreenOn holds the display awake during the list and the upload.
 */
package com.seldavik.updater.activities

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.seldavik.updater.activities.ui.theme.SeldaVikTheme
import com.seldavik.updater.ble.CANDevice
import com.seldavik.updater.ble.ModbusDevice
import com.seldavik.updater.ble.canFirmwareUpdateCreateBusID
import com.seldavik.updater.ble.getFirmwareToInstallVersion
import com.seldavik.updater.ble.canFirmwareUpdateLoadFile
import com.seldavik.updater.ble.cancelFirmwareUpdate
import com.seldavik.updater.ble.startFirmwareUpload
import com.seldavik.updater.ble.theBluetoothManager

/**
 * A plain host activity: it turns on edge-to-edge drawing and then sets the Compose screen as its
 * content.
 */
class CANDevicesListActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CANDevicesListScreen()
        }
    }
}


/**
 * Adds the keep-screen-on window flag when it enters composition and clears it when it leaves.
 * DisposableEffect(Unit) runs once per entry, not on every recomposition. If the context is not an
 * Activity, both steps do nothing. The flag is a single window bit, not a count, so whichever
 * caller is disposed first clears it for all callers.
 */
@Composable
fun KeepScreenOn() {
    val context = LocalContext.current
    val activity = context as? Activity

    DisposableEffect(Unit) {
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

/**
 * Shows "Hello <name>!"; the preview below renders it with "Android" inside the app theme.
 */
@Composable
fun Greeting3(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview3() {
    SeldaVikTheme {
        Greeting3("Android")
    }
}

/**
 * Draws content in a full-width dialog only while isPresented is true, so clearing the caller's
 * flag removes the dialog on the next recomposition. The platform's outside-tap dismissal is
 * turned off. Instead, the gray overlay fills the dialog window and calls onDismissRequest on a
 * tap only when dismissOnTapOutside is true. Back press always calls onDismissRequest.
 */
@Composable
fun PopupView(
    isPresented: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
    dismissOnTapOutside: Boolean
) {
    if (isPresented) {
        val configuration = LocalConfiguration.current
        // screenWidthDp comes from the current configuration, so the card resizes on rotation.
        // buttonSize only adds extra top padding.
        val screenWidth = configuration.screenWidthDp.dp
        val buttonSize: Dp = 24.dp

        // Dialog is a composable that draws its window on top of the current window.
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                dismissOnBackPress = true,
                dismissOnClickOutside = false
            )
        ) {
            // semi-transparent overlay to "dim" the ui 'behind' the dialog
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Gray.copy(alpha = 0.7f))
                    .clickable(
                        enabled = dismissOnTapOutside,
                    ) {
                        // dismiss the popup when the overlay is tapped
                        onDismissRequest()
                    },
                contentAlignment = Alignment.Center
            ) {
                // The card is 10 dp narrower than the screen, and its content sits inside 16 dp of
                // padding plus another 24 dp on top. For example, on a 400 dp screen the card is
                // 390 dp wide and the content is 358 dp wide. Shadow and clip come after the
                // padding, so they follow the inner rounded area.
                Surface(
                    modifier = Modifier
                        .width(screenWidth - 10.dp)
                        .wrapContentHeight()
                        .padding(16.dp)
                        .padding(top = buttonSize)
                        .shadow(4.dp, RoundedCornerShape(12.dp))
                        .clip(RoundedCornerShape(12.dp)),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    content()
                }
            }
        }
    }
}

// Composable views for different states:
// 1. Update In Progress
@Composable
fun UpdateProgressView() {
    Column(
        modifier = Modifier.padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text("Update Progress", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(16.dp))
        // The value is clamped to 0..1, so the -1 failure marker draws an empty bar instead of
        // going out of range.
        LinearProgressIndicator(
            progress = { theBluetoothManager.firmwareUpdateProgress.coerceIn(0.0F, 1.0F) },
            modifier = Modifier
                .fillMaxWidth(),
            color = MaterialTheme.colorScheme.primary,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
            strokeCap = StrokeCap.Round
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The percentage truncates and never drops below 0: 0.001 shows 0%, 0.456 shows 45%, and
        // -1 shows 0%.
        Text("${
            (theBluetoothManager.firmwareUpdateProgress * 100)
                .toInt()
                .coerceAtLeast(0)
        }%")
        Spacer(modifier = Modifier.height(8.dp))
        // The RSSI text color comes from thresholds checked in order: above -60 is dark green,
        // above -70 is orange, and anything else is red. For example, -60 itself is orange and -72
        // is red.
        val rssiColor : Color = when {
            theBluetoothManager.connectedDeviceRSSI>-60 -> ( Color.hsv(120.0F, 1.0F, 0.5F) )
            theBluetoothManager.connectedDeviceRSSI>-70 -> ( Color.hsv(30.0F, 1.0F, 1.0F) )
            else -> ( Color.hsv(0.0F, 1.0F, 1.0F) )
        }
        KeepScreenOn()

        Text(
            text = "RSSI: ${theBluetoothManager.connectedDeviceRSSI}",
            modifier = Modifier
                .padding(bottom = 8.dp),
            color = rssiColor,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Below 1 the view shows the ETA string, or an 8 dp gap when the string is empty; at 1 or
        // above it shows "Update Complete!" instead.
        if (theBluetoothManager.firmwareUpdateProgress < 1.0) {
            if (theBluetoothManager.updateETAString.isNotEmpty()) {
                Text("Estimated Time Remaining: ${theBluetoothManager.updateETAString}")
            } else {
                Spacer(modifier = Modifier
                    .height(8.dp))
            }
        }
        else {
            Text("Update Complete!", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The button calls cancelFirmwareUpdate and then dismissProgressPopup in both states; only
        // its label changes, from "Cancel Update" to "Close" once progress reaches 1.
        TextButton(
            colors = ButtonDefaults.textButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ),
            onClick = { theBluetoothManager.cancelFirmwareUpdate()
                        theBluetoothManager.dismissProgressPopup()
            },
        ) {
            Text(
                if (theBluetoothManager.firmwareUpdateProgress < 1.0)
                    "Cancel Update" else "Close"
            )
        }
    }
}

// 2. Update Error
@Composable
fun UpdateErrorView() {
    // Shown instead of the progress view when progress is negative. Its only action dismisses the
    // progress popup and does not cancel anything.
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            "Firmware Update Failed!",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text("An error occurred during the update process.")
        Spacer(modifier = Modifier.height(16.dp))
        TextButton(
            colors = ButtonDefaults.textButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ),
            onClick = { theBluetoothManager.dismissProgressPopup() },
        ) {
            Text("OK")
        }
    }
}

// 3. Confirm Update
@Composable
fun ConfirmUpdateView(name: String, version: String) {
    // name and version are display strings only; the Start button acts on whatever
    // theBluetoothManager already holds from the row tap.
    Column(
        modifier = Modifier.padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text("Confirm Firmware Update", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(16.dp))
        Text("Device: $name", style = MaterialTheme.typography.bodyMediumEmphasized)
        Text("Version to install: $version", style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            // The order here matters: the file is loaded before the upload starts. Progress is
            // then forced to 0.001, so that a -1 left over from an earlier failure cannot make
            // CANDevicesListView pick the error view. The progress flag is raised before the
            // confirmation flag is cleared; because the progress branch is checked first, the
            // progress popup wins.
            Button(
                colors = ButtonDefaults.textButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ),
                onClick = {
                    theBluetoothManager.canFirmwareUpdateLoadFile()
                    theBluetoothManager.startFirmwareUpload()
                    theBluetoothManager.isFirmwareProgressPopupPresented = true
                    theBluetoothManager.firmwareUpdateProgress = 0.001F

                    theBluetoothManager.dismissConfirmationPopup()
                },
            ) {
                Text("Start Update")
            }
            Button(
                colors = ButtonDefaults.textButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ),
                onClick = { theBluetoothManager.dismissConfirmationPopup() },
            ) {
                Text("Cancel")
            }
        }
    }
}

/**
 * Chooses one of four screens. If neither popup flag is set, it shows the list. If the progress
 * flag is set, it shows the progress popup when progress is 0 or more and the error popup when it
 * is negative. Otherwise it shows the confirmation popup. If both flags are true, the progress
 * branch wins. KeepScreenOn sits outside the branches, so the screen stays on in every state.
 */
@Composable
fun CANDevicesListView(navController: NavController) {
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    KeepScreenOn()

    if( !theBluetoothManager.isFirmwareProgressPopupPresented
        && !theBluetoothManager.isFirmwareConfirmationPopupPresented ) {
        Column(modifier = Modifier
            .width(screenWidth)
            .fillMaxSize()
            .padding(8.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.Top) {

            Text("Connected RSSI: ${ theBluetoothManager.connectedDeviceRSSI }",
                modifier = Modifier.padding(bottom = 16.dp)
                )

            // When the count is zero, the two weighted spacers centre the "Scanning" text and the
            // doubled-size spinner vertically.
            if (theBluetoothManager.numberofcandevices == 0) {
                Spacer(modifier = Modifier.weight(1f))
                Text("Scanning for devices...",
                    modifier = Modifier.padding(top = 16.dp)
                )
                CircularProgressIndicator(
                    modifier = Modifier
                        .scale(2f)
                        .padding(vertical = 16.dp)
                )
                Spacer(modifier = Modifier.weight(1f))
            } else{
                // Rows are keyed by compose_uuid, which must be unique in the list, because
                // LazyColumn rejects duplicate keys. The key also keeps each row's remembered text
                // and listener attached to the same device when the list reorders.
                LazyColumn( modifier = Modifier
                    .fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(vertical = 8.dp )
                ) {
                    val candevices = theBluetoothManager.candevices

                    items(
                        candevices,
                        key = { it.compose_uuid }
                    ) { candevice ->
                        var dynamicText by remember {mutableStateOf("")}

                        // One listener is registered per row while that row is composed, and it is
                        // removed in onDispose, so rows that scroll off screen stop listening. The
                        // removal works because the same lambda instance is passed back.
                        DisposableEffect(Unit) {
                            // Addresses are compared case-insensitively, so "aa:bb" matches
                            // "AA:BB". A call for any other address sets this row's text back to
                            // empty, so the row only keeps a version while the latest call was for
                            // its own device.
                            val listener = { address: String, version: String ->
                                // ... update UI when device found ...
                                dynamicText = if(address.uppercase() == candevice.address.uppercase()){
                                    Log.d(
                                        "DeviceVersionMatching2", "Update UI for $address"
                                    )
                                    Log.d(
                                        "DeviceVersionMatching2", "candevice.versioninformation value: '${candevice.versioninformation}' (length ${candevice.versioninformation?.length})"
                                    )
                                    Log.d(
                                        "DeviceVersionMatching2", "candevice.compatible_versions value: '${candevice.compatible_versions}' (length ${candevice.compatible_versions?.length})"
                                    )
                                    version
                                } else {
                                    ""
                                }
                                Log.d(
                                    "DeviceVersionMatching2", "Set dynamic text onScanUpdate: '$version'"
                                )
                            }
                            DeviceVersionManager.addListener(listener)
                            onDispose {
                                DeviceVersionManager.removeListener(listener)
                            }
                        }

                        CANDeviceItemView(canDevice = candevice,
                            upDateVersionText = dynamicText)
                   }
                } // LazyColumn
           } // else
        } // Column
    } // if( !isFirmwareProgressPopupPresented && !isFirmwareConfirmationPopupPresented )
    else if ( theBluetoothManager.isFirmwareProgressPopupPresented ) {
        if (theBluetoothManager.firmwareUpdateProgress >= 0.0F) {
            PopupView(
                isPresented = theBluetoothManager.isFirmwareProgressPopupPresented,
                onDismissRequest = {
                    theBluetoothManager.dismissProgressPopup()
                },
                content = {
                    UpdateProgressView()
                },
                dismissOnTapOutside = false
            )
        } else { // if (theBluetoothManager.firmwareUpdateProgress < 0.0)
            PopupView(
                isPresented = theBluetoothManager.isFirmwareProgressPopupPresented,
                onDismissRequest = {
                    theBluetoothManager.dismissProgressPopup()
                },
                content = {
                    UpdateErrorView()
                },
                dismissOnTapOutside = false
            )
        }
    }
    else if ( theBluetoothManager.isFirmwareConfirmationPopupPresented ) {
        // A null selectedModbusDevice turns into the text "null" in these string templates rather
        // than an empty string.
        PopupView(
            isPresented = theBluetoothManager.isFirmwareConfirmationPopupPresented,
            onDismissRequest = {
                theBluetoothManager.dismissConfirmationPopup()
            },
            content = {
                ConfirmUpdateView(
                    name = "${theBluetoothManager.selectedModbusDevice?.name}",
                    version = "${theBluetoothManager.selectedModbusDevice?.latest_firmware_version}"
                )
            },
            dismissOnTapOutside = false
        )
    } // else if
}

/**
 * Four previews at the default width and at 300, 400 and 500 dp; the theme body is empty, so they
 * render no content.
 */
@Preview(showBackground = true)
@Preview(showBackground = true, widthDp = 300)
@Preview(showBackground = true, widthDp = 400)
@Preview(showBackground = true, widthDp = 500)
@Composable
fun CANDevicesListViewWithDevicesPreview() {
    SeldaVikTheme {
    }
}

/**
 * The theme body is empty, so this preview renders no content.
 */
@Preview(showBackground = true)
@Composable
fun CANDevicesListViewEmptyPreview() {
    SeldaVikTheme {
    }
}

/**
 * Wraps the list in the app theme and gives it a nav controller remembered across recompositions.
 */
@Composable
fun CANDevicesListScreen() {
    SeldaVikTheme {
        CANDevicesListView(rememberNavController())
    }
}

/**
 * One device on the bus. Tapping it selects it for an update: a fresh bus ID for the transfer,
 * the version to install from the downloaded files, and the confirmation popup.
 */
@Composable
fun CANDeviceItemView(canDevice: CANDevice, upDateVersionText: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable {
                // The UUID is stored before the bus-ID call and the version lookup run. Raising
                // the confirmation flag last makes CANDevicesListView replace the list with the
                // confirmation popup, which reads the name and version from the
                // selectedModbusDevice built just above.
                theBluetoothManager.selectedCanDeviceUuid = canDevice.uuid
                theBluetoothManager.canFirmwareUpdateCreateBusID()
                theBluetoothManager.selectedModbusDevice = ModbusDevice(
                    canDevice.name,
                    theBluetoothManager.getFirmwareToInstallVersion(canDevice)
                )
                theBluetoothManager.isFirmwareConfirmationPopupPresented = true
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column {
            Text(canDevice.deviceType, style = MaterialTheme.typography.bodyMediumEmphasized)
            Text(canDevice.name, style = MaterialTheme.typography.bodyMedium)
            // An empty string means no version has arrived for this row yet, and the line is left
            // out.
            if (upDateVersionText.isNotEmpty()) {
                Text(upDateVersionText, style = MaterialTheme.typography.bodySmall)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(canDevice.version, style = MaterialTheme.typography.bodyMedium)
            // upToDate sets both the label and its color: the primary color for "Up to date" and
            // the error color for "Update available".
            Text(
                if (canDevice.upToDate) "Up to date" else "Update available",
                color = if (canDevice.upToDate) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** Listeners, each given a device's address and version; the device rows add theirs while shown. */
object DeviceVersionManager {
    /**
     * Listeners are matched by equality, so a lambda can only be removed with the same instance
     * that was added; adding the same instance twice keeps two entries.
     */
    private val listeners = mutableListOf<(String, String) -> Any>()

    fun addListener(listener: (String, String) -> Any) {
        listeners.add(listener)
    }

    fun removeListener(listener: (String, String) -> Any) {
        listeners.remove(listener)
    }
}
