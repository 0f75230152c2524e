/*
 * Product reference attached to a direct message, with snake_case JSON keys mapped to properties
 * by Gson annotations.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class DirectMessageProductRef(
    val id: String,
    val title: String? = null,
    @SerializedName("creator_id") val creatorId: String? = null,
    @SerializedName("creator_username") val creatorUsername: String? = null,
    @SerializedName("creator_note") val creatorNote: String? = null
) {
    /**
     * Prefers a non-blank creator note, then a non-blank username, and is null when both are
     * missing or blank.
     */
    val creatorLabel: String?
        get() = creatorNote?.takeIf { it.isNotBlank() } ?: creatorUsername?.takeIf { it.isNotBlank() }
}
