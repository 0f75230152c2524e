package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Add media request model
 * Carries either media_id (single) or media_ids (array)
 */
data class AddMediaRequest(
    @SerializedName("media_id")
    val mediaId: String? = null,
    @SerializedName("media_ids")
    val mediaIds: List<String>? = null,
    @SerializedName("is_primary")
    val isPrimary: Boolean? = null,
    val position: Int? = null,
)
