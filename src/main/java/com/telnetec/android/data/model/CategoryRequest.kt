/*
 * Gson serializes it with parentId and sortOrder in snake_case.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * sortOrder defaults to 0; other optionals default to null.
 */
data class CategoryRequest(
    val title: String,
    val description: String? = null,
    @SerializedName("parent_id") val parentId: String? = null,
    @SerializedName("sort_order") val sortOrder: Int? = 0
)
