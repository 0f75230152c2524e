/*
 * Describes one place found by a search: a required name and coordinates, optional descriptive and
 * contact fields, and suggested category ids that default to an empty list.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class PlaceSearchResult(
    val name: String,
    @SerializedName("display_name") val displayName: String? = null,
    val address: String? = null,
    val latitude: Double,
    val longitude: Double,
    val city: String? = null,
    val country: String? = null,
    @SerializedName("opening_hours") val openingHours: String? = null,
    val website: String? = null,
    val phone: String? = null,
    val category: String? = null,
    @SerializedName("suggested_category_ids") val suggestedCategoryIds: List<String> = emptyList(),
    val source: String? = null
)
