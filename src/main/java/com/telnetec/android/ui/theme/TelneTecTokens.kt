package com.telnetec.android.ui.theme

import androidx.compose.ui.unit.dp

/**
 * The radius values feed the Material shape scale in TelneTecTheme.
 */
object TelneTecTokens {
    val radiusSmall = 8.dp
    val radiusMedium = 12.dp
    val radiusLarge = 16.dp

    val spacingXs = 4.dp
    val spacingSmall = 6.dp
    val spacingMedium = 12.dp
    val spacingLarge = 16.dp
    val spacingXLarge = 24.dp
}
