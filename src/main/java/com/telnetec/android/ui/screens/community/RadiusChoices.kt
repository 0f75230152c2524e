package com.telnetec.android.ui.screens.community

import java.util.Locale

/** Radius steps in km offered for the surroundings radius (`AppState.metaGroupRadiusKm`). */
val radiusChoicesKm: List<Double> = listOf(1.0, 2.0, 5.0, 10.0, 25.0, 50.0)

/**
 * A distance in km for display, without a trailing ".0": 5.0 gives "5", 2.5 gives "2.5" (with the
 * device's decimal separator).
 */
fun formatKm(km: Double): String =
    if (km % 1.0 == 0.0) km.toLong().toString() else String.format(Locale.getDefault(), "%.1f", km)
