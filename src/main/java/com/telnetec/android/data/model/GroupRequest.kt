package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Payload for creating or replacing a group. [title] is required; the rest
 * is optional, and [visibility] defaults to [Visibility.PUBLIC].
 */
data class GroupRequest(
    val title: String,
    val description: String? = null,
    val visibility: Visibility? = Visibility.PUBLIC,
    val tags: String? = null,
    @SerializedName("category_ids") val categoryIds: List<String>? = null,
    @SerializedName("sort_order") val sortOrder: Int? = null,
)
