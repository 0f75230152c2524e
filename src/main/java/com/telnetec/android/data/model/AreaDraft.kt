package com.telnetec.android.data.model

import kotlin.math.abs

/**
 * The Location Search form's area state, kept separate from [EntryArea]
 * because the form holds values a saved area never can, so [EntryArea] only
 * represents genuine values.
 *
 * Gates:
 *   - coordinates must be a pair
 *   - radius must be greater than 0 and at most 100
 */
data class AreaDraft(
    val on: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val radiusKm: Double = 10.0,
) {
    /**
     * Lower bound exclusive, upper inclusive: 0 fails, 100 passes.
     */
    val hasValidRadius: Boolean
        get() = radiusKm > 0.0 && radiusKm <= 100.0

    /** On, with finite in-range coordinates and a valid radius. */
    val isComplete: Boolean
        get() = on && latitude != null && longitude != null && latitude.isFinite()
            && longitude.isFinite() && abs(latitude) <= 90.0 && abs(longitude) <= 180.0 && hasValidRadius

    /** On, but not yet complete. */
    val blocksSave: Boolean
        get() = on && !isComplete

    /** The value to send, or null for exact / incomplete. */
    val area: EntryArea?
        get() = if (isComplete) EntryArea(latitude = latitude!!, longitude = longitude!!, radiusKm = radiusKm) else null

    /**
     * What to send for the area, given whether an area was saved when the
     * screen opened.
     */
    fun change(wasArea: Boolean): AreaChange<EntryArea> = when {
        // An incomplete area while on sends Unchanged rather than Clear, so the saved area
        // survives; blocksSave is what stops the save.
        on -> area?.let { AreaChange.Set(it) } ?: AreaChange.Unchanged
        // Turning the area off clears it only if one was saved when the screen opened.
        wasArea -> AreaChange.Clear
        else -> AreaChange.Unchanged
    }

    fun radiusChange(wasArea: Boolean): AreaChange<Double> = when {
        on -> {
            // An out-of-range radius such as 0 or 150 km is omitted, leaving the saved radius as
            // it was.
            if (hasValidRadius) AreaChange.Set(radiusKm) else AreaChange.Unchanged
        }
        wasArea -> AreaChange.Clear
        else -> AreaChange.Unchanged
    }

    companion object {
        val EXACT = AreaDraft()

        /**
         * A null area gives EXACT, which is off with the default 10 km radius.
         */
        fun of(area: EntryArea?): AreaDraft =
            if (area == null) {
                EXACT
            } else {
                AreaDraft(on = true, latitude = area.latitude, longitude = area.longitude, radiusKm = area.radiusKm)
            }
    }
}
