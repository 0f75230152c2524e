package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Add category request model
 */
data class AddCategoryRequest(
    @SerializedName("category_id")
    val categoryId: String? = null,
    @SerializedName("category_ids")
    val categoryIds: List<String>? = null,
    @SerializedName("is_primary")
    val isPrimary: Boolean? = null,
)
