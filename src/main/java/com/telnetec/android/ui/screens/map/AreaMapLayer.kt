/*
 * Draws area-based content on a map and shows a summary card for a chosen entry. AreaMapLayer
 * turns places and entries into keyed circles and estimates a search radius from the visible
 * bounds. AreaMapContent draws those circles first, then one pin for each entry that has an area.
 * It highlights whichever key equals selectedKey and passes pin taps to onSelect. AreaEntryPin and
 * iconFor are shared by the map pins and AreaEntryCard, so an entry's icon matches in both places.
 */
package com.telnetec.android.ui.screens.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnetec.android.R
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.AreaMapEntry
import com.telnetec.android.ui.components.mapOverlayAlpha
import com.telnetec.android.ui.screens.community.formatKm
import com.telnetec.android.ui.theme.TelneTecPrimary
import com.telnetec.android.ui.theme.TelneTecTextSecondary
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.MarkerState
import com.telnetec.android.ui.screens.discover.FeedSurroundings
import com.google.android.gms.maps.model.LatLngBounds

object AreaMapLayer {

    /**
     * Circle centre in degrees; the radius is in kilometres and is converted to metres only when
     * drawn.
     */
    data class AreaCircle(
        val latitude: Double,
        val longitude: Double,
        val radiusKm: Double
    )
    fun circles(
        places: List<APILocation>,
        entries: List<AreaMapEntry>
    ): Map<String, AreaCircle> {
        /**
         * A LinkedHashMap keeps insertion order, so circles are drawn places first, then entries.
         * A later entry with a key already present replaces that circle's value but keeps its
         * original position.
         */
        val map = linkedMapOf<String, AreaCircle>()

        places.forEach { place ->
            val radiusKm = place.areaRadius ?: return@forEach
            val lat = place.latitudeDouble ?: return@forEach
            val lng = place.longitudeDouble ?: return@forEach
            // Place keys get a "location-" prefix before the id, for example id 7 becomes
            // "location-7".
            map["location-${place.id}"] = AreaCircle(
                latitude = lat,
                longitude = lng,
                radiusKm = radiusKm,
            )
        }

        entries.forEach { entry ->
            val area = entry.area ?: return@forEach
            // Entries use their own key unchanged, and entries without an area are skipped.
            map[entry.key] = AreaCircle(
                latitude = area.latitude,
                longitude = area.longitude,
                radiusKm = area.radiusKm
            )
        }
        return map
    }

    fun searchRadiusKm(bounds: LatLngBounds?): Double {
        // With no visible bounds, the fallback search radius is 25 km.
        if (bounds == null) return 25.0
        // Half the corner-to-corner distance approximates the radius of the visible area.
        val radius = FeedSurroundings.distanceKm(
            bounds.southwest.latitude, bounds.southwest.longitude,
            bounds.northeast.latitude, bounds.northeast.longitude
        ) / 2.0
        // Clamped to 1..200 km; for example, a 600 km diagonal gives 300, stored as 200, and a 1
        // km diagonal gives 0.5, raised to 1.
        return radius.coerceIn(1.0, 200.0)
    }
}

// ── Map markers and catchment circles ────────────

@Composable
fun AreaMapContent(
    places: List<APILocation>,
    entries: List<AreaMapEntry>,
    selectedKey: String?,
    onSelect: (AreaMapEntry) -> Unit,
) {
    // Catchment circles sit underneath the pins.
    AreaMapLayer.circles(places, entries).forEach { (key, c) ->
        val selected = key == selectedKey
        // Circle radius is in metres, so 2.5 km becomes 2500. A selected circle gets a stronger
        // fill and stroke and a thicker outline.
        Circle(
            center = LatLng(c.latitude, c.longitude),
            radius = c.radiusKm * 1000.0,
            fillColor = TelneTecPrimary.copy(alpha = if (selected) 0.18f else 0.08f),
            strokeColor = TelneTecPrimary.copy(alpha = if (selected) 0.7f else 0.35f),
            strokeWidth = if (selected) 4f else 2f,
            clickable = false,
        )
    }

    entries.forEach { entry ->
        val area = entry.area ?: return@forEach
        val position = LatLng(area.latitude, area.longitude)
        val selected = entry.key == selectedKey
        // Keyed on key and position, so an entry that moves gets a fresh MarkerState instead of
        // staying at its old spot.
        val state = remember(entry.key, position) { MarkerState(position = position) }
        // Including selected in keys makes the marker re-render its composable when selection
        // changes. Returning true from onClick consumes the tap. The selected pin's zIndex of 2
        // draws it above the others at 0.5.
        MarkerComposable(
            keys = arrayOf(entry.key, selected),
            state = state,
            zIndex = if (selected) 2f else 0.5f,
            onClick = {
                onSelect(entry)
                true
            },
        ) {
            AreaEntryPin(icon = iconFor(entry), selected = selected)
        }
    }
}

@Composable
private fun AreaEntryPin(icon: ImageVector, selected: Boolean) {
    // The icon is half the pin size: 20 dp when selected, 16 dp otherwise.
    val size = if (selected) 40.dp else 32.dp
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (selected) TelneTecPrimary else Color.Black.copy(alpha = 0.8f))
            .border(2.dp, TelneTecPrimary, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size / 2),
            tint = if (selected) Color.Black else TelneTecPrimary,
        )
    }
}

/**
 * Any kind other than "event" or "product" falls back to the document icon.
 */
private fun iconFor(entry: AreaMapEntry): ImageVector = when (entry.kind) {
    "event" -> Icons.Default.CalendarMonth
    "product" -> Icons.Default.Sell
    else -> Icons.Default.Description
}

@Composable
fun AreaEntryCard(
    entry: AreaMapEntry,
    onOpen: () -> Unit,
) {
    // The label mapping mirrors iconFor, so unknown kinds read as posts.
    val kind = stringResource(
        when (entry.kind) {
            "event" -> R.string.discover_type_chip_event
            "product" -> R.string.discover_type_chip_product
            else -> R.string.discover_type_chip_post
        }
    )
    // Produces " · " plus the formatted radius only when the entry has an area with a radius;
    // otherwise it is empty and the line shows just the kind.
    val radius = entry.area?.radiusKm?.let { " \u00b7 ${stringResource(R.string.community_meta_radius_km, formatKm(it))}" }.orEmpty()

    // Clip comes before background so the fill is rounded. Clickable comes before the inner
    // padding so the whole card, padding included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Color.Black.copy(alpha = mapOverlayAlpha(0.85f, LocalDensity.current.fontScale)))
            .clickable(onClick = onOpen)
            .padding(16.dp)
            .testTag("map.areaEntryCard"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The card always uses the selected pin style.
        AreaEntryPin(icon = iconFor(entry), selected = true)
        Spacer(Modifier.width(16.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A missing title renders as empty text, capped at two lines.
            Text(
                entry.title ?: "",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
            )
            Text(
                "$kind$radius",
                color = TelneTecTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Icon(Icons.Default.ChevronRight, null, tint = TelneTecTextSecondary)
    }
}
