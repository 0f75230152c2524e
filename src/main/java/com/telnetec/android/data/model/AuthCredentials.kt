package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

// --- Auth ---
data class AuthCredentials(
    val email: String,
    val password: String,
    val username: String? = null,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    // Lieu de résidence.
    @SerializedName("home_place") val homePlace: HomePlaceRequest? = null
)
