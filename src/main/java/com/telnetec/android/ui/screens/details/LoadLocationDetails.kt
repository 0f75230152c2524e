/*
 * Starts four loads for one location id in the caller's scope, then awaits each in turn and writes
 * its outcome into the matching Compose state. Only the location result sets or clears the error
 * message; a failed event, product or post load just leaves that list empty.
 */
package com.telnetec.android.ui.screens.details

import android.content.Context

import com.telnetec.android.R
import com.telnetec.android.data.model.APIEvent
import com.telnetec.android.data.model.APILocation
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.model.APIProduct
import com.telnetec.android.data.remote.userFacingMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Load location + events + products + posts concurrently. Triggers recomposition. */
suspend fun loadLocationDetails(
    scope: CoroutineScope,
    locationId: String,
    location: androidx.compose.runtime.MutableState<APILocation?>,
    context: Context,
    error: androidx.compose.runtime.MutableState<String?>,
    events: androidx.compose.runtime.MutableState<List<APIEvent>>,
    products: androidx.compose.runtime.MutableState<List<APIProduct>>,
    posts: androidx.compose.runtime.MutableState<List<APIPost>>,
) {
    // All four requests start before the first await, so they run concurrently; awaiting in
    // sequence below only fixes the order in which state is written.
    val locationDeferred = scope.async { loadLocation(locationId) }
    val eventsDeferred = scope.async { loadEvents(locationId) }
    val productsDeferred = scope.async { loadProducts(locationId) }
    val postsDeferred = scope.async { loadPosts(locationId) }

    // A successful load clears any previous error; a failed one clears the location.
    locationDeferred.await().onSuccess {
        location.value = it
        error.value = null
    }.onFailure {
        location.value = null
        error.value = it.userFacingMessage(context.getString(R.string.detail_could_not_load_location))
    }
    // A failed list load replaces earlier items with an empty list rather than keeping stale data.
    eventsDeferred.await().onSuccess { events.value = it }.onFailure { events.value = emptyList() }
    productsDeferred.await().onSuccess { products.value = it }.onFailure { products.value = emptyList() }
    postsDeferred.await().onSuccess { posts.value = it }.onFailure { posts.value = emptyList() }
}
