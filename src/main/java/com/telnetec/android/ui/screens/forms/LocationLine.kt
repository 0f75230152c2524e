/*
 * Turns the form's coordinates into a one-line address through the platform Geocoder's blocking
 * lookup, asking for at most one match.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import android.location.Geocoder
import java.util.Locale
import kotlin.collections.filterNotNull
import kotlin.collections.firstOrNull
import kotlin.collections.joinToString
import kotlin.collections.listOfNotNull

/** Reverse-geocodes the current position into a short address line, or null if none is found. */
fun locationLine(geoContext: Context, state: LocationFormState): String? {
    return try {
        val geocoder = Geocoder(geoContext, Locale.getDefault())
        @Suppress("DEPRECATION") val results = geocoder.getFromLocation(state.latitude, state.longitude, 1)
        val address = results?.firstOrNull() ?: return null
        // Joins street and house number, then postcode and locality, dropping blank groups; e.g.
        // "Main St 5, 10115 Berlin", or just "Berlin" when there is no street.
        listOf(
            listOfNotNull(address.thoroughfare, address.subThoroughfare).joinToString(" ").ifBlank { null },
            listOfNotNull(address.postalCode, address.locality).joinToString(" ").ifBlank { null },
        ).filterNotNull().joinToString(", ")
    } catch (e: Throwable) {
        // Any Throwable from the lookup yields null.
        null
    }
}
