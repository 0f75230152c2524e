package com.telnetec.android.ui.screens.community

/** Radius steps in km offered for the surroundings radius (`AppState.metaGroupRadiusKm`). */
val radiusChoicesKm: List<Double> = listOf(1.0, 2.0, 5.0, 10.0, 25.0, 50.0)
