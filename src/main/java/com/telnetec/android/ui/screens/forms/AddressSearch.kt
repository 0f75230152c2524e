/*
 * Turns a free-text query into at most five address suggestions, asking the device geocoder first
 * and the backend place search second. A trimmed query shorter than three characters returns no
 * hits without any lookup. Device results get a compact street and city label, and backend results
 * pass through toAddressHit. The failed flag is set only when both lookups errored.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import android.location.Geocoder
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.PlaceSearchResult
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val ADDRESS_QUERY_MIN = 3

const val ADDRESS_HIT_LIMIT = 5


/**
 * Example: "Main St", "5", "12345", "Town" gives "Main St 5, 12345 Town"; all null or blank gives
 * null, so the caller falls back to the full address line.
 */
fun formatAddressLine(
    street: String?,
    houseNumber: String?,
    postalCode: String?,
    city: String?,
): String? {
    val streetLine = listOfNotNull(street, houseNumber)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" ")
    val cityLine = listOfNotNull(postalCode, city)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString(" ")
    val line = listOf(streetLine, cityLine)
        .filter { it.isNotEmpty() }
        .joinToString(", ")
    return line.ifEmpty { null }
}

fun PlaceSearchResult.toAddressHit(): AddressHit? {
    if (!latitude.isFinite() || !longitude.isFinite()) return null
    // The label prefers address, then displayName, then name; name can still be blank, hence the
    // check below.
    val address = address?.takeIf { it.isNotBlank() }
        ?: displayName?.takeIf { it.isNotBlank() }
        ?: name
    if (address.isBlank()) return null

    // Detail is dropped when it would only repeat the label.
    val detail = (displayName ?: name).takeIf { it.isNotBlank() && it != address }
    return AddressHit(address, detail, latitude, longitude)
}

suspend fun searchAddresses(context: Context, query: String): AddressSearchOutcome {
    val q = query.trim()
    if (q.length < ADDRESS_QUERY_MIN) {
        return AddressSearchOutcome(emptyList(), false)
    }
    // The device geocoder goes first; null means it was unavailable or failed.
    val deviceHits = withContext(Dispatchers.IO) {
        // Geocoder work blocks, so it runs on the IO dispatcher; a missing geocoder yields null,
        // which counts as a device failure.
        if (!Geocoder.isPresent()) return@withContext null
        try {
            Geocoder(context, Locale.getDefault())
                .getFromLocationName(q, ADDRESS_HIT_LIMIT)
                ?.mapNotNull { address ->
                    val fullLine = runCatching { address.getAddressLine(0) }.getOrNull()
                    val label = formatAddressLine(
                        street = address.thoroughfare,
                        houseNumber = address.subThoroughfare,
                        postalCode = address.postalCode,
                        city = address.locality,
                    ) ?: fullLine ?: address.featureName
                        ?: return@mapNotNull null

                    val detail = fullLine?.takeIf { it != label }
                    AddressHit(label, detail, address.latitude, address.longitude)
                }
        } catch (_: Throwable) {
            null
        }
    }
    // An empty device list also falls through to the backend.
    if (!deviceHits.isNullOrEmpty()) {
        return AddressSearchOutcome(deviceHits, false)
    }

    return try {
        val backendHits = ServiceLocator.geoService
            .searchPlaces(q, limit = ADDRESS_HIT_LIMIT)
            .mapNotNull { it.toAddressHit() }
        AddressSearchOutcome(backendHits, failed = false)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // If the geocoder ran and just found nothing, a backend error is not reported as failed.
        AddressSearchOutcome(emptyList(), failed = deviceHits == null)
    }
}
