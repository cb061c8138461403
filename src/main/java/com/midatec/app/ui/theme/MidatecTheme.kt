/*
 * Supplies one fixed light Material 3 colour scheme, and MidatecTheme wraps content in
 * MaterialTheme with it. Roles not set here keep the lightColorScheme defaults, and no dark scheme
 * is ever chosen.
 */
package com.midatec.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val MidatecColors = lightColorScheme(
    primary = Color(0xFF128C7E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7F5EC),
    onPrimaryContainer = Color(0xFF00382F),
    secondary = Color(0xFF075E54),
    background = Color(0xFFF7F7F7),
    surface = Color.White,
)

@Composable
fun MidatecTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MidatecColors, content = content)
}
