/*
 * Carries the JSON body for creating or updating a location, with Gson mapping the snake_case
 * names. Callers that hold tags as a list go through create, which turns them into the single
 * string the body carries.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Body of `POST /locations` and `PUT /locations/{id}`; tags travel as one comma-joined string. */
data class LocationRequest(
    val name: String,
    val address: String? = null,
    val latitude: Double,
    val longitude: Double,
    val description: String? = null,
    val visibility: Visibility? = Visibility.PUBLIC,
    @SerializedName("is_public") val isPublic: Boolean? = null,
    val timezone: String? = null,
    @SerializedName("source_url") val sourceUrl: String? = null,
    @SerializedName("opening_hours") val openingHours: String? = null,
    val tags: String? = null,
    @SerializedName("category_ids") val categoryIds: List<String>? = null,
) {
    companion object {
        /**
         * Passes each argument through in constructor order and joins tags with commas: ["cafe",
         * "wifi"] becomes "cafe,wifi", an empty list becomes an empty string, and null stays null.
         */
        fun create(
            name: String,
            address: String? = null,
            latitude: Double,
            longitude: Double,
            description: String? = null,
            visibility: Visibility? = Visibility.PUBLIC,
            isPublic: Boolean? = null,
            timezone: String? = null,
            sourceUrl: String? = null,
            openingHours: String? = null,
            tags: List<String>? = null,
            categoryIds: List<String>? = null,
        ) = LocationRequest(
            name, address, latitude, longitude, description, visibility, isPublic, timezone,
            sourceUrl, openingHours, tags?.joinToString(","), categoryIds,
        )
    }
}
