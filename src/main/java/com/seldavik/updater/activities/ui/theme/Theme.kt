/*
 * Wraps composable content in a Material 3 theme whose light colour scheme sets only the primary,
 * secondary and tertiary colours, leaving every other role at lightColorScheme's defaults.
 */
package com.seldavik.updater.activities.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The colours of res' R.color: purple_500, purple_700 and teal_200
private val SeldaVikColors = lightColorScheme(
    primary = Color(0xFF6200EE),
    secondary = Color(0xFF03DAC5),
    tertiary = Color(0xFF3700B3)
)

@Composable
fun SeldaVikTheme(content: @Composable () -> Unit) {
    // The scheme is built once at file level, so every call shares the same instance.
    MaterialTheme(colorScheme = SeldaVikColors, content = content)
}
