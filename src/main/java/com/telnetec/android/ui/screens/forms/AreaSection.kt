/*
 * Lets the user choose between an exact location and a circular area for a form's draft, and for
 * an area, pick its radius and centre. The composable holds no draft of its own. Every change goes
 * out through onAreaChange as a copy of the AreaDraft, and the caller passes the new draft back
 * in. A centre comes from a position lookup gated by the runtime permission request, from the
 * linked place's coordinates, or from a map tap. The camera then animates to it, and a circle of
 * the chosen radius is drawn around it.
 */
package com.telnetec.android.ui.screens.forms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.rememberCameraPositionState
import com.telnetec.android.R
import com.telnetec.android.data.model.AreaDraft
import com.telnetec.android.ui.components.MapConsentGate
import com.telnetec.android.ui.components.TelneTecGoogleMap
import com.telnetec.android.ui.components.moveTo
import com.telnetec.android.ui.screens.purchase.recentOrFreshPosition
import com.telnetec.android.ui.theme.TelneTecPrimary
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Map centre when the area has no centre yet and no place is linked (52.5095, 13.456). */
private val DEFAULT_AREA_CENTRE = LatLng(52.5095, 13.456)

/**
 * The entry's area: exact location or an area of a radius (1–100 km) around a centre. The centre
 * comes from "use my position", "use linked place" ([linkedPlaceCentre], when a place is linked)
 * or a tap on the map. An area without a centre is flagged and blocks saving.
 */
@Composable
fun AreaSection(
    area: AreaDraft,
    onAreaChange: (AreaDraft) -> Unit,
    linkedPlaceCentre: Pair<Double, Double>? = null,
    caption: String? = null,
) {
    val context = LocalContext.current
    // Lambdas that run later (the position lookup after its suspend call returns, and the map tap)
    // read this instead of area, so they copy the newest draft. Reading area there would copy the
    // draft captured when the lambda was made, and would undo any change made meanwhile, such as a
    // new radius.
    val currentArea by rememberUpdatedState(area)
    // Set only from the permission result, and stays true until a later request grants at least
    // one permission.
    var positionRefused by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val useMyPosition: () -> Unit = {
        scope.launch {
            // When the lookup returns null nothing is sent, so the draft keeps its previous
            // centre.
            recentOrFreshPosition(context)?.let { (lat, lon) ->
                onAreaChange(currentArea.copy(latitude = lat, longitude = lon))
            }
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        positionRefused = grants.values.none { it }
        if (!positionRefused) useMyPosition()
    }

    SectionTitle(stringResource(R.string.area_section_title))
    caption?.let { FieldCaption(it) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AreaChip(stringResource(R.string.area_exact), selected = !area.on) { onAreaChange(area.copy(on = false)) }
        AreaChip(stringResource(R.string.area_area), selected = area.on) { onAreaChange(area.copy(on = true)) }
    }
    // In exact mode the slider, buttons and map are left out, but latitude, longitude and radius
    // stay in the draft, since the chips change only the on flag.
    if (!area.on) return

    RadiusSlider(
        label = stringResource(R.string.area_radius),
        radiusKm = area.radiusKm,
        onChange = { onAreaChange(area.copy(radiusKm = it)) },
    )
    Row {
        TextButton(
            onClick = {
                if (hasLocationPermission(context)) {
                    // With either permission already held, the lookup starts at once. Otherwise
                    // both permissions are requested, and the launcher's callback starts the
                    // lookup if anything was granted.
                    useMyPosition()
                } else {
                    permissionLauncher.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    )
                }
            },
            content = useMyPositionButtonContent,
        )
        // Shown only when the caller passes a linked place; its first value is used as latitude
        // and its second as longitude.
        if (linkedPlaceCentre != null) {
            TextButton(
                onClick = { onAreaChange(area.copy(latitude = linkedPlaceCentre.first, longitude = linkedPlaceCentre.second)) },
                content = useLinkedPlaceButtonContent,
            )
        }
    }

    // A centre needs both coordinates; with only one of them set, it is treated as missing.
    val centre = if (area.latitude != null && area.longitude != null) LatLng(area.latitude, area.longitude) else null
    // The initializer runs only when this state is first remembered, so later centres reach the
    // camera through the effect below. Before any centre exists, the map opens on
    // DEFAULT_AREA_CENTRE at zoom 10.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(centre ?: DEFAULT_AREA_CENTRE, 10f)
    }
    // Follows a centre set by the buttons; a tap on the map moves it too.
    LaunchedEffect(centre) {
        // A null centre leaves the camera where it is. The effect is keyed on the LatLng value, so
        // recomposing with the same coordinates does not restart the 400 ms move.
        centre?.let { cameraPositionState.moveTo(it.latitude, it.longitude, durationMs = 400) }
    }
    MapConsentGate(
        modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(10.dp)),
    ) {
        TelneTecGoogleMap(
            cameraPositionState = cameraPositionState,
            modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(10.dp)),
            onMapClick = { onAreaChange(currentArea.copy(latitude = it.latitude, longitude = it.longitude)) },
        ) {
            if (centre != null) {
                // Drawn only once there is a centre. Circle takes metres, so a 25 km radius
                // becomes 25000.0.
                Circle(
                    center = centre,
                    radius = area.radiusKm * 1000.0,
                    fillColor = TelneTecPrimary.copy(alpha = 0.15f),
                    strokeColor = TelneTecPrimary,
                    strokeWidth = 2f,
                )
            }
        }
    }
    FieldCaption(stringResource(R.string.area_tap_map))
    // This warning depends only on the draft's isComplete and is independent of the
    // position-refused line below.
    if (!area.isComplete) {
        Text(
            stringResource(R.string.area_needs_centre),
            color = Color(0xFFFFA500).copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (positionRefused) {
        Text(
            stringResource(R.string.area_position_refused),
            color = Color(0xFFFFA500).copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun AreaChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = Color.White.copy(alpha = 0.7f),
            selectedContainerColor = TelneTecPrimary.copy(alpha = 0.2f),
            selectedLabelColor = TelneTecPrimary,
        ),
    )
}

/** "[label]: n km" over a slider of whole kilometres from 1 to 100. */
@Composable
internal fun RadiusSlider(label: String, radiusKm: Double, onChange: (Double) -> Unit) {
    // The label rounds the stored radius without clamping it, so 12.4 shows as 12 km and 250 shows
    // as 250 km.
    Text(
        "$label: ${radiusKm.roundToInt()} km",
        modifier = Modifier.padding(top = 8.dp),
        color = Color.White,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The value is clamped only for display: a draft radius of 0 or 250 puts the thumb at 1 or
    // 100, but nothing is written back until the user drags. Each change is rounded to whole
    // kilometres, so a drag to 37.6 sends 38.0.
    Slider(
        value = radiusKm.toFloat().coerceIn(1f, 100f),
        onValueChange = { onChange(it.roundToInt().toDouble()) },
        valueRange = 1f..100f,
        colors = SliderDefaults.colors(thumbColor = TelneTecPrimary, activeTrackColor = TelneTecPrimary),
    )
}

/** True when either location permission is granted. */
internal fun hasLocationPermission(context: Context): Boolean =
    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
        // Either permission is enough; any stops at the first one granted.
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
