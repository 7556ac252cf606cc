package com.seldavik.updater.activities

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.seldavik.updater.activities.ui.theme.SeldaVikTheme

/**
 * Greeting7 shows "Hello " followed by the name and "!". For example, "Android" gives "Hello
 * Android!".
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
    // The preview is wrapped in the app theme so the text picks up the same styling as at runtime.
    SeldaVikTheme {
        Greeting7("Android")
    }
}
