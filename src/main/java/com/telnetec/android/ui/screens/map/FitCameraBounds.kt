package com.telnetec.android.ui.screens.map

import com.telnetec.android.ui.components.fitBounds
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.CameraPositionState

/** Moves the camera so that the bounds collected in [builder] are in view. */
internal suspend fun fitCameraBounds(cameraPositionState: CameraPositionState, builder: LatLngBounds.Builder) {
    // build() throws if no point was included, so callers must add at least one location first.
    cameraPositionState.fitBounds(builder.build(), 150, 400)
}
