package app.usetimer

import androidx.compose.ui.graphics.Color

/** Palette of client UI colours. */
data class ClientColors(
    val sidebar: Color,
    val sidebarText: Color,
    val sidebarMuted: Color,
    val sidebarSelected: Color,
    val sidebarFocus: Color,
    val title: Color,
    val link: Color,
    val focus: Color,
    val success: Color,
    val warning: Color,
    val danger: Color
)
