package com.telnetec.android.ui.components

import com.google.maps.android.compose.MapUiSettings

/**
 * Delade kartinställningar: inte roterbar och utan Google Maps inbyggda kontroller.
 */
val TelneTecMapUiSettings = MapUiSettings(
  mapToolbarEnabled = false,
  zoomControlsEnabled = false,
  myLocationButtonEnabled = false,
  compassEnabled = false,
  rotationGesturesEnabled = false,
)
