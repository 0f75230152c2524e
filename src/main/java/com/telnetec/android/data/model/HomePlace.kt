package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * The caller's saved Home place.
 */
data class HomePlace(
    val name: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val city: String? = null,
    val country: String? = null,
    @SerializedName("set_at") val setAt: String? = null,
) {
    /**
     * "Name" or, when the name doesn't already contain the city, "Name, City".
     */
    fun getDisplayLine(): String = if (!city.isNullOrBlank() && !name.contains(city, ignoreCase = true)) {
        "$name, $city"
    } else {
        // The match is a case-insensitive substring test, so "Oslo Flat" with city "oslo" stays
        // unchanged.
        name
    }
}
