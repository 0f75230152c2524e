package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Body of `PUT /media/{id}`; null fields are left out. */
data class MediaUpdateRequest(
    val name: String? = null,
    val description: String? = null,
    val tags: String? = null,
    @SerializedName("credit_name") val creditName: String? = null,
    @SerializedName("credit_url") val creditUrl: String? = null,
)
