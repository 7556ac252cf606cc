package com.seldavik.updater.ble

import java.nio.file.attribute.FileTime

/**
 * One downloaded firmware file: its name, the version read from the name, and when it came.
 */
data class DownloadedSoftware(
    val name: String,
    val version: String,
    val dateDownloaded: FileTime
)
