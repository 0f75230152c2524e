/*
 * Describes one media item attached to an entity, as Gson reads it from JSON. It derives image and
 * video flags and a binary data URL from its fields.
 */
package com.telnetec.android.data.model

import com.telnetec.android.data.remote.ApiConfig
import com.google.gson.annotations.SerializedName

/**
 * dataUrl is rebuilt from ApiConfig.apiBaseUrl and id on every read. It does not check hasData.
 */
data class EntityMedia(
    val id: String,
    val name: String,
    val type: MediaType,
    @SerializedName("mime_type") val mimeType: String? = null,
    @SerializedName("is_primary") val isPrimary: Boolean = false,
    val position: Int = 0,
    @SerializedName("credit_name") val creditName: String? = null,
    @SerializedName("credit_url") val creditUrl: String? = null,
    @SerializedName("has_data") val hasData: Boolean = false,
) {
    val isImage: Boolean get() = type == MediaType.IMAGE
    val isVideo: Boolean get() = type == MediaType.VIDEO

    /** URL to fetch binary data from the media endpoint */
    val dataUrl: String
        get() = "${ApiConfig.apiBaseUrl}/media/$id/data"
}
