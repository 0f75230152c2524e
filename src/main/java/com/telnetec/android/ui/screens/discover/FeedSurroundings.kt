package com.telnetec.android.ui.screens.discover

import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.model.HomePlace
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A circle describes both venues and readers' reading points.
 * - **Venue**: the item's own area (area.radiusKm); exact points use 0.
 * - **Reader**: the reading point (home / near you) expanded by the surrounding-radius
 *   preference.
 * An item is inside the surroundings when the two circles overlap in any combination — bare
 * coordinates come in as 0-radius circles.
 */
object FeedSurroundings {

    /**
     * Mean Earth radius; every distance and radius in this object is in kilometres.
     */
    const val EARTH_RADIUS_KM = 6371.0

    /**
     * Haversine great-circle distance from degrees; one degree of latitude comes out as 6371 ×
     * π/180 ≈ 111.2 km.
     */
    fun distanceKm(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val dLat = (bLat - aLat) * (PI / 180.0)
        val dLng = (bLng - aLng) * (PI / 180.0)
        // h is the squared half-chord; rounding can push it a hair past 1 for near-antipodal
        // points.
        val h = sin(dLat / 2.0).let { it * it } +
            cos(aLat * (PI / 180.0)) * cos(bLat * (PI / 180.0)) *
            sin(dLng / 2.0) * sin(dLng / 2.0)
        // asin's domain is [-1, 1]; the clamp guards rounding just above 1.
        return 2.0 * EARTH_RADIUS_KM * asin(min(1.0, sqrt(h)))
    }

    /** Reader circles from the available reading points (in order); missing or non-finite
     * pairs are skipped — only fully defined points are used. */
    fun readerCircles(centres: List<Pair<Double, Double>?>, radiusKm: Double): List<Circle> =
        centres.mapNotNull { centre ->
            centre
                ?.takeIf { it.first.isFinite() && it.second.isFinite() }
                ?.let { (lat, lng) -> Circle(lat, lng, radiusKm) }
        }

    /**
     * Reader circles from the Near-you point and the live home coords for the *enabled*
     * anchors.
     */
    fun readerCircles(
        devicePosition: Pair<Double, Double>?,
        homePlace: HomePlace?,
        radiusKm: Double,
        centres: Centres = Centres(),
    ): List<Circle> = readerCircles(
        listOf(
            devicePosition.takeIf { centres.nearYou },
            homePlace
                ?.takeIf { centres.home }
                ?.let { place -> place.latitude?.let { lat -> place.longitude?.let { lng -> lat to lng } } },
        ),
        radiusKm,
    )

    /** The enabled anchors; both are on by default. */
    data class Centres(val nearYou: Boolean = true, val home: Boolean = true) {
        /** Both off is an invalid state — fall back to both. */
        fun orBoth(): Centres = if (nearYou || home) this else Centres()

        /** Turning off the only enabled anchor switches to the other one instead. */
        fun nearYouToggled(): Centres =
            if (nearYou && !home) Centres(nearYou = false, home = true) else copy(nearYou = !nearYou)

        // Mirror of nearYouToggled: a toggle never leaves both anchors off.
        fun homeToggled(): Centres =
            if (home && !nearYou) Centres(nearYou = true, home = false) else copy(home = !home)
    }

    /** True when any reader circle overlaps any item circle. No reader circles, or no item
     * circles, means no overlap. */
    fun inSurroundings(reader: List<Circle>, positions: List<Circle>): Boolean =
        reader.any { r ->
            positions.any { p ->
                distanceKm(r.latitude, r.longitude, p.latitude, p.longitude) <=
                        max(0.0, r.radiusKm) + p.radiusKm
            }
        }

    /** Slider steps plus the live radius when it is off-step; non-finite or non-positive
     * currents leave the steps untouched. */
    fun radiusChoices(steps: List<Double>, current: Double): List<Double> =
        if (current.isFinite() && current > 0.0 && current !in steps) {
            (steps + current).sorted()
        } else {
            // A current value already on a step, or an invalid one, returns the steps as they are,
            // so no value is listed twice; steps 1, 5, 10 with current 7 give 1, 5, 7, 10.
            steps
        }

    /** Key for scroll-to-top: while the filter is on it encodes the radius and the anchor
     * combination; turning it off maps to the single "off" key. */
    fun selectionKey(on: Boolean, radiusKm: Double, centres: Centres = Centres()): String =
        if (on) "on:$radiusKm:${centres.nearYou}:${centres.home}" else "off"

    /** The "filter just changed" rule for scroll-to-top: the previous key existed and differs
     * from the current one. */
    fun scrollsToTop(previous: String?, current: String): Boolean =
        previous != null && previous != current

    /**
     * Both coordinates must be present and finite; NaN or infinity yields no circle.
     */
    private fun exact(lat: Double?, lng: Double?): Circle? =
        if (lat != null && lng != null && lat.isFinite() && lng.isFinite()) {
            Circle(lat, lng, 0.0)
        } else {
            null
        }

    fun positions(location: APILocation): List<Circle> {
        // A location missing either coordinate has no circle, so it never falls inside the
        // surroundings.
        val lat = location.latitudeDouble ?: return emptyList()
        val lng = location.longitudeDouble ?: return emptyList()
        // No area radius means an exact point.
        return listOf(Circle(lat, lng, location.areaRadius ?: 0.0))
    }

    /**
     * A typed area takes precedence over the exact coordinates.
     */
    fun positions(post: APIPost): List<Circle> =
        post.area?.let { listOf(Circle(it.latitude, it.longitude, it.radiusKm)) }
            ?: listOfNotNull(exact(post.locationLatitudeDouble, post.locationLongitudeDouble))

    fun positions(event: APIEvent): List<Circle> =
        event.area?.let { listOf(Circle(it.latitude, it.longitude, it.radiusKm)) }
            ?: listOfNotNull(exact(event.latitudeDouble, event.longitudeDouble))

    /**
     * Product coverage, best source first: the typed area, else the full location set (its own
     * circles — a product stocked in two places stays visible when either comes in range), else
     * the single approximate point.
     */
    fun positions(product: APIProduct): List<Circle> =
        product.area?.let { listOf(Circle(it.latitude, it.longitude, it.radiusKm)) }
            ?: (product.locations ?: emptyList()).mapNotNull { exact(it.latitudeDouble, it.longitudeDouble) }
                .takeIf { it.isNotEmpty() }
            ?: listOfNotNull(exact(product.approximateLatitude, product.approximateLongitude))

    /**
     * The when has no else branch, so a new FeedItem subtype will not compile until it gets a
     * branch here.
     */
    fun positions(item: FeedItem): List<Circle> = when (item) {
        is FeedItem.Post -> positions(item.post)
        is FeedItem.Event -> positions(item.event)
        is FeedItem.Location -> positions(item.location)
        is FeedItem.Product -> positions(item.product)
    }

    /**
     * Two circles overlap when the centre distance is at most the sum of the radii: a 5 km reader
     * and a 2 km venue with centres 6 km apart overlap, since 6 ≤ 7.
     */
    data class Circle(val latitude: Double, val longitude: Double, val radiusKm: Double)
}
