package com.seldavik.updater.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class CANDevicesListActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent so the content is laid out edge to edge.
        enableEdgeToEdge()
        setContent {
            CANDevicesListScreen()
        }
    }
}
