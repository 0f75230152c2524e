/*
 * Collects a boolean flow and, on each false value, reports the camera's current target latitude
 * and longitude through a callback read from a State, so the latest callback is used; true values
 * are ignored.
 */
package com.telnetec.android.ui.screens.forms

import androidx.compose.runtime.State
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.flow.FlowCollector

internal class OsmMapPickerCollector(private val cameraPositionState: CameraPositionState, private val currentOnPositionChanged: State<(latitude: Double, longitude: Double) -> Unit>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            val target: LatLng = cameraPositionState.position.target
            currentOnPositionChanged.value(target.latitude, target.longitude)
        }
    }
}
