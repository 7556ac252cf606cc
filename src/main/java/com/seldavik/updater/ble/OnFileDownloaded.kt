package com.seldavik.updater.ble

import android.util.Log

import java.io.File
import java.nio.file.attribute.FileTime
import java.time.Instant

internal suspend fun onFileDownloaded(fileUri: File?, fileName: String) {
    if (fileUri != null) {
        Log.i("BLE", "File downloaded successfully to: $fileUri")

        // A successful save ends a pending release-map download and marks it done.
        if (theBluetoothManager.downloadingReleaseMap==true) {
            theBluetoothManager.downloadingReleaseMap=false
            theBluetoothManager.downloadedReleaseMap=true
        }

        anyFileDownloaded = true

        // Duplicate names are skipped, so each name appears once and its date stays the
        // first-download time.
        if (firmwareFileList.contains(fileName)==false) {
            firmwareFileList.add(fileName)
            firmwareFileDateList.add(FileTime.from(Instant.now()))
        }
    } else {
        // On a null result the flag is cleared without setting downloadedReleaseMap.
        if (theBluetoothManager.downloadingReleaseMap==true) {
            theBluetoothManager.downloadingReleaseMap = false
        }
        Log.i("BLE", "Failed to download and save the file.")
    }
}
