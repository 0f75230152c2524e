package com.telnetec.android.data.model

/**
 * Spatial area given by a center point and a radius in kilometres.
 */
data class EntryArea(val latitude: Double, val longitude: Double, val radiusKm: Double) {
    companion object {
        const val MAX_RADIUS_KM = 100.0

        /** Returns an area only when all three values form a positive-radius area. */
        fun from(latitude: Double?, longitude: Double?, radiusKm: Double?): EntryArea? {
            // NaN, infinities and zero or negative radii give null. MAX_RADIUS_KM is not checked
            // here, so a 500 km radius still passes.
            if (latitude == null || longitude == null || radiusKm == null ||
                !latitude.isFinite() || !longitude.isFinite() || !radiusKm.isFinite() ||
                radiusKm <= 0
            ) {
                return null
            }
            return EntryArea(latitude, longitude, radiusKm)
        }
    }
}
