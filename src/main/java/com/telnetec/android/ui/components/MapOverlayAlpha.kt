package com.telnetec.android.ui.components

/** Font scale from which the map's dimmed overlays turn nearly opaque. */
const val MAP_OVERLAY_LARGE_FONT_SCALE = 1.3f

/** Overlay alpha used from [MAP_OVERLAY_LARGE_FONT_SCALE] on. */
const val MAP_OVERLAY_LARGE_FONT_ALPHA = 0.92f

/**
 * Background alpha of a dimmed overlay drawn over the map (pills, cards, banner). Large
 * system text spreads over more of the map behind it, so from [MAP_OVERLAY_LARGE_FONT_SCALE]
 * on the overlay is made more opaque; it never gets lighter than [default].
 */
fun mapOverlayAlpha(default: Float, fontScale: Float): Float =
    if (fontScale >= MAP_OVERLAY_LARGE_FONT_SCALE) maxOf(default, MAP_OVERLAY_LARGE_FONT_ALPHA) else default
