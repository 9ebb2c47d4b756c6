/*
 * Builds one fixed dark Material 3 color scheme from shared accent colors, applies it through a
 * composable wrapper, and groups the same accents as alarm-state colors.
 */
package com.dalrarel.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each value is ARGB hex, and the leading FF makes it fully opaque.
 */
val Blue = Color(0xFF3B82F6)
val Green = Color(0xFF22C55E)
val Red = Color(0xFFEF4444)
val Amber = Color(0xFFF59E0B)
val Purple = Color(0xFFA855F7)

// Dark color scheme used by the whole app
private val DarkColors = darkColorScheme(
    primary     = Blue,
    onPrimary   = Color.White,
    secondary   = Blue,
    background  = Color(0xFF0A0A0C),
    onBackground = Color(0xFFE0E0E8),
    surface     = Color(0xFF141418),
    onSurface   = Color(0xFFE0E0E8),
    surfaceVariant = Color(0xFF1A1A20),
    onSurfaceVariant = Color(0xFF9AA0AC),
    error       = Red,
    onError     = Color.White,
    outline     = Color(0xFF2A2A36),
    outlineVariant = Color(0xFF1E1E28)
)

@Composable
fun DalraRelTheme(content: @Composable () -> Unit) {
    // The same dark scheme applies whatever the system theme setting is.
    MaterialTheme(colorScheme = DarkColors, content = content)
}

/** Alarm-state colours on the palette above; [Danger] marks errors. */
object AlarmColors {
    val ok = Green
    val warn = Amber
    val arming = Blue
    val night = Purple
    /**
     * Same value as onSurfaceVariant in the scheme, so dimmed states share the secondary text
     * colour.
     */
    val dim = Color(0xFF9AA0AC)
    val Danger = Red
}
