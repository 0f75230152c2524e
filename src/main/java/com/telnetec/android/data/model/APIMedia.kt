package com.telnetec.android.data.model

import com.telnetec.android.data.remote.ApiConfig
import com.google.gson.annotations.SerializedName

// MARK: - Media API Model (Raw media from API)

/**
 * Media API Model (Raw media from API)
 *
 * Represents a media item linked to content.
 */
data class APIMedia(
    val id: String,
    val creator: String,           // Owner user ID
    val name: String,
    val type: MediaType,           // IMAGE or VIDEO
    @SerializedName("mime_type")
    val mimeType: String? = null,
    val description: String? = null,
    val tags: String? = null,      // Stored as comma-separated string
    @SerializedName("credit_name")
    val creditName: String? = null,
    @SerializedName("credit_url")
    val creditUrl: String? = null,
    @SerializedName("has_data")
    val hasData: Boolean = false,
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null
) {
    /**
     * Getter-only, with no backing field, so Gson neither reads nor writes them; both follow type
     * on every read, and at most one is true for an item.
     */
    val isImage: Boolean get() = type == MediaType.IMAGE
    val isVideo: Boolean get() = type == MediaType.VIDEO

    /**
     * Tags as a parsed array
     */
    val tagsArray: List<String>
        get() = tags?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * Full URL for media data
     */
    val dataUrl: String
        get() = "${ApiConfig.apiBaseUrl}/media/$id/data"
}
