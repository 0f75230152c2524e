package com.telnetec.android.ui.screens.map

import androidx.compose.runtime.MutableState
import com.telnetec.android.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Loads the event and product counts for a location in parallel; a failed fetch counts as 0. */
internal suspend fun CoroutineScope.loadMapCounts(id: String, eventCount: MutableState<Int>, productCount: MutableState<Int>) {
    // Both requests start before either is awaited, so they run at the same time; a thrown error
    // or null list leaves that count at 0.
    val eventsDeferred = async { runCatching { ServiceLocator.eventService.fetchEventsForLocation(id) }.getOrNull()?.size }
    val productsDeferred = async { runCatching { ServiceLocator.productService.fetchProductsAtLocation(id) }.getOrNull()?.size }
    eventCount.value = eventsDeferred.await() ?: 0
    productCount.value = productsDeferred.await() ?: 0
}
