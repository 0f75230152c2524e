/*
 * Wraps content in MaterialTheme with one dark color scheme and a shape scale built from
 * TelneTecTokens radii, so composables that read MaterialTheme colors or shapes get this palette.
 * There is no light scheme, so the result does not change with the system setting, and typography
 * stays at the Material default.
 */
package com.telnetec.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Surface maps to the pure black background while the surfaceContainer roles carry the lighter
 * greys, so raised containers stand out from plain surfaces.
 */
private val TelneTecDarkColorScheme: ColorScheme = darkColorScheme(
    primary = TelneTecPrimary,
    onPrimary = TelneTecOnPrimary,
    primaryContainer = TelneTecPrimarySoft,
    onPrimaryContainer = TelneTecPrimary,
    secondary = TelneTecPrimary,
    onSecondary = TelneTecOnPrimary,
    secondaryContainer = TelneTecSurfaceVariant,
    onSecondaryContainer = Color.White,
    background = TelneTecBackground,
    onBackground = Color.White,
    surface = TelneTecBackground,
    onSurface = Color.White,
    surfaceVariant = TelneTecSurfaceVariant,
    onSurfaceVariant = TelneTecTextSecondary,
    error = TelneTecError,
    onError = Color.White,
    outline = Color(0x33FFFFFF),
    outlineVariant = Color(0x1AFFFFFF),
    surfaceContainer = TelneTecSurface,
    surfaceContainerHigh = TelneTecSurfaceVariant,
    surfaceContainerHighest = TelneTecSurfaceVariant,
    surfaceContainerLow = TelneTecSurface,
    surfaceContainerLowest = TelneTecBackground
)

/**
 * Five Material slots share three radii: extraSmall and small both use 8dp, and large and
 * extraLarge both use 16dp.
 */
private val TelneTecShapes = Shapes(
    extraSmall = RoundedCornerShape(TelneTecTokens.radiusSmall),
    small = RoundedCornerShape(TelneTecTokens.radiusSmall),
    medium = RoundedCornerShape(TelneTecTokens.radiusMedium),
    large = RoundedCornerShape(TelneTecTokens.radiusLarge),
    extraLarge = RoundedCornerShape(TelneTecTokens.radiusLarge)
)

@Composable
fun TelneTecTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = TelneTecDarkColorScheme,
        shapes = TelneTecShapes,
        content = content
    )
}
