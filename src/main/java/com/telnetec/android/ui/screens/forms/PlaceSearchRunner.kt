/*
 * Searches places through the geo service and writes the results, busy flag, visibility,
 * empty-result flag and error message into caller-owned Compose states. Short queries reset every
 * state and skip the network. API errors show a message derived from the exception, with the
 * string resource as fallback. Other failures show the string resource itself. Cancellation is
 * rethrown.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.PlaceSearchResult
import com.telnetec.android.data.remote.ApiException
import com.telnetec.android.data.remote.userFacingMessage

internal suspend fun runPlaceSearch(
    query: String,
    context: Context,
    results: androidx.compose.runtime.MutableState<List<PlaceSearchResult>>,
    isSearching: androidx.compose.runtime.MutableState<Boolean>,
    showResults: androidx.compose.runtime.MutableState<Boolean>,
    noResults: androidx.compose.runtime.MutableState<Boolean>,
    errorMessageState: androidx.compose.runtime.MutableState<String?>,
) {
    // Queries under three characters, such as "ab", hide the list and clear results, flags and
    // error without calling the service.
    if (query.length < 3) {
        results.value = emptyList()
        isSearching.value = false
        showResults.value = false
        noResults.value = false
        errorMessageState.value = null
        return
    }
    // Results stay visible while searching, and the earlier error and no-results flags are cleared
    // before the call.
    isSearching.value = true
    showResults.value = true
    errorMessageState.value = null
    noResults.value = false
    try {
        val found = ServiceLocator.geoService.searchPlaces(query)
        results.value = found
        noResults.value = found.isEmpty()
    } catch (e: ApiException) {
        results.value = emptyList()
        errorMessageState.value =
            userFacingMessage(e, context.getString(R.string.form_osm_search_failed))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of being caught below and
        // shown as a search failure.
        throw e
    } catch (_: Exception) {
        // Any other exception gets the generic failure text, not a message derived from the
        // exception.
        results.value = emptyList()
        errorMessageState.value = context.getString(R.string.form_osm_search_failed)
    } finally {
        // Runs after success, failure or cancellation, so the busy indicator is always turned off.
        isSearching.value = false
    }
}
