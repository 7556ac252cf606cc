package com.seldavik.updater.ble

import android.util.Log

internal suspend fun onDownloadError(e: Exception) {

    // Clears the pending flag so a later release-map fetch can start.
    if (theBluetoothManager.downloadingReleaseMap==true) {
        theBluetoothManager.downloadingReleaseMap = false
    }
    Log.i("BLE", "Error downloading file: ${e.message}")
}
