package com.seldavik.updater.ble

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any exception here, including a non-200 status, is routed to onDownloadError on the main
 * dispatcher rather than thrown to the caller.
 */
internal suspend fun fetchFile(fileUrl: String) {

    try {
        // 1. Open Connection and get InputStream
        val url = URL(fileUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.connect()

        // Check for a successful response code
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            // Non-200 responses are thrown so they take the same error path as network failures.
            throw IOException("Server returned HTTP ${connection.responseCode}: ${connection.responseMessage}").also { connection.disconnect() }
        }

        val inputStream = connection.inputStream

        // 2. Define destination file name

        val fileName = fileUrl.substringAfterLast("/")

        // 3. Call the function using the central manager instance
        val fileUri = theBluetoothManager.saveFileToInternalStorage(inputStream, fileName)

        // 4. Handle the result on the main thread
        withContext(Dispatchers.Main) {

            // Called on Dispatchers.Main, so the shared lists and flags it changes are touched
            // from the main thread.
            onFileDownloaded(fileUri, fileName)
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {

            onDownloadError(e) // Handle and log the error
        }
    }
}
