/*
 * Hosts the settings screen. The activity turns on edge-to-edge drawing and sets SettingsScreen as
 * its content. SettingsScreen places settingsContent from
 * ComposableSingletonsSettingsDownloadedSoftwareActivityKt inside the app theme.
 */
package com.seldavik.updater.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.seldavik.updater.activities.ui.theme.SeldaVikTheme

class SettingsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SettingsScreen()
        }
    }
}


/**
 * Shows "Hello <name>!"; the preview below renders it with "Android" inside the app theme.
 */
@Composable
fun Greeting7(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview7() {
    SeldaVikTheme {
        Greeting7("Android")
    }
}

/**
 * The theme wrapper supplies colors and typography to the settings content drawn inside it.
 */
@Composable
fun SettingsScreen() {
    SeldaVikTheme {
        ComposableSingletonsSettingsDownloadedSoftwareActivityKt.settingsContent()
    }
}
