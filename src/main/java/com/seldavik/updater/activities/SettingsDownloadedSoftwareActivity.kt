/*
 * Shows a settings screen listing the firmware files held in the shared
 * `theBluetoothManager.softwareList`. An empty list gives a centred prompt, and otherwise each
 * entry becomes a `SoftwareRow` with its name, download time and version.
 * `formatFileTimeToLocaleString` turns the download `FileTime` into a short date and time for the
 * device's locale and zone, and falls back to a fixed placeholder on any exception. Both previews
 * change the shared list before drawing the screen, and the change stays in that global object.
 */
package com.seldavik.updater.activities

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.seldavik.updater.activities.ui.theme.SeldaVikTheme
import com.seldavik.updater.ble.DownloadedSoftware
import com.seldavik.updater.ble.theBluetoothManager
import java.nio.file.attribute.FileTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The opt-in is needed because Material3 marks `TopAppBar` as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsDownloadedSoftwareView(navController: NavController) {
    SeldaVikTheme {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = "Downloaded Software",
                            style = MaterialTheme.typography.headlineSmall,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                )
            }
        ) { paddingValues ->
            LazyColumn(
                contentPadding = paddingValues,
                modifier = Modifier.fillMaxSize()
            ) {
                // The empty case still emits a single item, so the prompt scrolls within the same
                // column and keeps the scaffold's padding below the top bar.
                if (theBluetoothManager.softwareList.isEmpty()) {
                    item {
                        // The 200 dp top padding pushes the prompt down the screen, since the lazy
                        // column does not centre its content vertically.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 200.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "Connect MNPGM to list software",
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                            )
                        }

                    }
                } else {
                    // No key is given, so rows are identified by their position in the list.
                    items(theBluetoothManager.softwareList) { item ->
                        SoftwareRow(item)
                    }
                }
            }
        }
    }
}

/**
 * This needs API 26 because `FileTime.toInstant` and the `java.time` types it uses are only
 * available from Android O.
 */
@RequiresApi(Build.VERSION_CODES.O)
fun formatFileTimeToLocaleString(fileTime: FileTime): String {
    // Any exception on the way, such as a `DateTimeException` from an instant too far out for a
    // zoned date, returns the placeholder instead of crashing the row.
    return try {
        val instant = fileTime.toInstant()

        // Use the system's default Locale
        val systemLocale = Locale.getDefault()

        // Localized formatters, allowing a little localization
        val zonedDateTime = instant.atZone(ZoneId.systemDefault())
        // SHORT style uses the locale's compact pattern for both date and time, for example
        // something like 1/2/24, 3:05 PM for US English.
        val formatter = DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.SHORT)
            .withLocale(systemLocale)

        formatter.format(zonedDateTime)
    } catch (e: Exception) {
        "--/--/--"
    }
}

@RequiresApi(Build.VERSION_CODES.O)
@Composable
fun SoftwareRow(
    software: DownloadedSoftware
) {
    // `SpaceBetween` places the name-and-date column at the start and the version text at the far
    // end of the same row.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The column stacks the file name above its lighter, smaller download time.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = software.name,
                style = MaterialTheme.typography.bodyMedium
            )
            // Download date
            Text(
                text = formatFileTimeToLocaleString(software.dateDownloaded),
                color = MaterialTheme.colorScheme.onSurfaceVariant, // Lighter gray
                style = MaterialTheme.typography.bodySmall
            )

        }

        // Version
        Text(
            text = software.version,
            style = MaterialTheme.typography.bodyMediumEmphasized
        )
    }
}

@RequiresApi(Build.VERSION_CODES.O)
@Preview(showBackground = true)
@Composable
fun SettingsDownloadedSoftwareWithFilesPreview() {
    SeldaVikTheme {
        // This replaces the shared list with a one-entry state list, so the screen takes the
        // non-empty branch and renders one row.
        theBluetoothManager.softwareList = listOf(
            DownloadedSoftware(
                name = "SNA-12175-1-13.hex", version = "v1.4", dateDownloaded = FileTime.fromMillis(1098)
            )
        ).toMutableStateList()

        SettingsDownloadedSoftwareView(rememberNavController())
    }
}

@RequiresApi(Build.VERSION_CODES.O)
@Preview(showBackground = true)
@Composable
fun SettingsDownloadedSoftwareEmptyPreview() {
    // Clearing the shared list in place makes the screen take the empty branch and show the
    // connect prompt.
    theBluetoothManager.softwareList.clear()
    SettingsDownloadedSoftwareView(rememberNavController())
}

/** The label of the settings screen's button that deletes all firmware and fetches it again. */
fun settingsDownloadedSoftwareButtonLambda(): @Composable RowScope.() -> Unit = {
    Text("Delete All Firmware and Download Again")
}

/** The settings screen's row for the list's entry at an index. */
fun settingsDownloadedSoftwareItemLambda(list: List<DownloadedSoftware>): @Composable (Int) -> Unit = { index ->
    SoftwareRow(list[index])
}
