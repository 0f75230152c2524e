/*
 * Turns a place search text into a GET on /geo/search and returns the decoded PlaceSearchResult
 * items.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.PlaceSearchResult
import com.google.gson.reflect.TypeToken

class GeoAPIService(private val api: ApiClient) {
    suspend fun searchPlaces(query: String, limit: Int = 8): List<PlaceSearchResult> {
        // The limit is sent as text, so the default yields limit=8.
        val path = buildEndpoint("/geo/search", listOf("q" to query, "limit" to limit.toString()))
        return api.list("GET", path, null, object : TypeToken<PlaceSearchResult>() {}.type)
    }
}
