/*
 * Fixed ARGB colors for the green-on-black palette; Theme.kt maps some of them into the Material
 * dark color scheme.
 */
package com.telnetec.android.ui.theme

import androidx.compose.ui.graphics.Color

val TelneTecPrimary = Color(0xFF00FF00)
/**
 * The leading byte is alpha, so this and the soft variant are translucent green whose look depends
 * on what lies beneath.
 */
val TelneTecPrimaryDark = Color(0xBF00FF00)
val TelneTecPrimarySoft = Color(0x5900FF00)
val TelneTecBackground = Color(0xFF000000)
val TelneTecSurface = Color(0xFF141414)
val TelneTecSurfaceVariant = Color(0xFF1F1F1F)
val TelneTecOnPrimary = Color(0xFF000000)
val TelneTecTextSecondary = Color(0xCCFFFFFF)
val TelneTecCardBackground = Color(0xFF121212)
val TelneTecInputBackground = Color(0x1AFFFFFF)
val TelneTecBubbleOther = Color(0x26FFFFFF)
val TelneTecError = Color(0xFFFF5252)
val TelneTecBadgeRed = Color(0xFFFF3B30)
/** Opaque medium-emphasis white: white at 60% over the black background. */
val SolidWhiteMedium = Color(0xFF999999)
