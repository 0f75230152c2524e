package com.telnetec.android.ui.screens.map

import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.AreaMapEntry
import com.telnetec.android.ui.screens.discover.FeedSurroundings
import com.google.android.gms.maps.model.LatLngBounds

object AreaMapLayer {

    data class AreaCircle(
        val latitude: Double,
        val longitude: Double,
        val radiusKm: Double
    )
    /**
     * Places go first as "location-<id>"; entries follow and overwrite equal keys, keeping
     * insertion order. Places lacking radius or coordinates are skipped.
     */
    fun circles(
        places: List<APILocation>,
        entries: List<AreaMapEntry>
    ): Map<String, AreaCircle> {
        val map = linkedMapOf<String, AreaCircle>()

        places.forEach { place ->
            val radiusKm = place.areaRadius ?: return@forEach
            val lat = place.latitudeDouble ?: return@forEach
            val lng = place.longitudeDouble ?: return@forEach
            map["location-${place.id}"] = AreaCircle(
                latitude = lat,
                longitude = lng,
                radiusKm = radiusKm,
            )
        }

        entries.forEach { entry ->
            val area = entry.area ?: return@forEach
            map[entry.key] = AreaCircle(
                latitude = area.latitude,
                longitude = area.longitude,
                radiusKm = area.radiusKm
            )
        }
        return map
    }

    /**
     * Half the bounds diagonal, clamped to 1–200 km: a 10 km diagonal gives 5 km, and null bounds
     * give 25 km.
     */
    fun searchRadiusKm(bounds: LatLngBounds?): Double {
        if (bounds == null) return 25.0
        val radius = FeedSurroundings.distanceKm(
            bounds.southwest.latitude, bounds.southwest.longitude,
            bounds.northeast.latitude, bounds.northeast.longitude
        ) / 2.0
        return radius.coerceIn(1.0, 200.0)
    }
}
