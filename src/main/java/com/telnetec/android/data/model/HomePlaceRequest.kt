package com.telnetec.android.data.model

/**
 * Payload for setting the caller's Home place.
 */
data class HomePlaceRequest(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val city: String? = null,
    val country: String? = null,
)
