/*
 * Holds the Compose lambdas for the downloaded-software settings screen as shared fields of one
 * object. settingsContent reads theBluetoothManager.softwareList: when it has entries it shows a
 * full-width delete button and then a lazy list with one row per entry; when it is empty it shows
 * a progress indicator and the manager's status text. downloadedSoftwarePreview adds sample
 * entries to that same shared list before it renders SettingsDownloadedSoftwareView, so the
 * preview and the real screen read one piece of state.
 */
package com.seldavik.updater.activities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import com.seldavik.updater.ble.DownloadedSoftware
import com.seldavik.updater.ble.theBluetoothManager
import java.nio.file.attribute.FileTime

internal object ComposableSingletonsSettingsDownloadedSoftwareActivityKt {
    @JvmField
    var deleteAllFirmwareButtonLabel: @Composable (RowScope.() -> Unit) = settingsDownloadedSoftwareButtonLambda()

    @JvmField
    var settingsContent: @Composable (() -> Unit) = {
        if (theBluetoothManager.softwareList.isNotEmpty()) {
            // The row count and every row lambda read this one list reference, so the indices
            // passed to rows always fall within 0 until softwareList.size.
            val softwareList = theBluetoothManager.softwareList
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            )
            {
                // The click deletes all firmware first and calls initFirmware only after that.
                Button(
                    onClick = {
                        theBluetoothManager.deleteAllFirmware()
                        theBluetoothManager.initFirmware()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Supplies the button's label from the shared deleteAllFirmwareButtonLabel, which
                    // is built by settingsDownloadedSoftwareButtonLambda.
                    deleteAllFirmwareButtonLabel()
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The 80dp bottom padding adds space after the last row, so it can scroll clear of
                // the bottom edge.
                LazyColumn(contentPadding = PaddingValues(bottom = 80.dp)) {
                    // With three entries, indices 0, 1 and 2 each build an item lambda from the
                    // whole list and call it with that index.
                    items(
                        count = softwareList.size,
                        itemContent = {
                            settingsDownloadedSoftwareItemLambda(softwareList)(it)
                        }
                    )
                }
            }
        } else {
            // Still loading: spinner plus the current status text
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Padding applied after size shrinks the content: 48dp minus 16dp on each side
                // leaves 16dp for the indicator.
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(48.dp)
                        .padding(16.dp)
                )
                Text(text = theBluetoothManager.mainViewActivityString)
            }
        }
    }

    // Preview content: fills the list with sample entries, once, before showing the view
    @JvmField
    var downloadedSoftwarePreview: @Composable (() -> Unit) = {
        val softwareList = theBluetoothManager.softwareList
        remember {
            // remember without keys runs addAll only on the first composition, so recomposition
            // does not append the entries again; each entry is stamped with the current time.
            softwareList.addAll(
                listOf(
                    DownloadedSoftware("MidNite Solar 1", "1.0.1.12", FileTime.fromMillis(System.currentTimeMillis())),
                    DownloadedSoftware("MidNite Solar 2", "7.8.23", FileTime.fromMillis(System.currentTimeMillis())),
                    DownloadedSoftware("MidNite Solar 3", "1.3.2", FileTime.fromMillis(System.currentTimeMillis()))
                )
            )
        }
        SettingsDownloadedSoftwareView(navController = rememberNavController())
    }
}
