/*
 * Describes a post as a payload whose snake_case JSON keys come from SerializedName; only title
 * must be given.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Visibility and status default to PUBLIC and DRAFT, but stay nullable so a caller can pass null
 * explicitly.
 */
data class PostRequest(
    val title: String,
    val description: String? = null,
    val visibility: Visibility? = Visibility.PUBLIC,
    val status: PostStatus? = PostStatus.DRAFT,
    val tags: String? = null,
    @SerializedName("location_id")
    val locationId: String? = null,
    @SerializedName("source_url")
    val sourceUrl: String? = null,
    @SerializedName("category_ids")
    val categoryIds: List<String>? = null
)
