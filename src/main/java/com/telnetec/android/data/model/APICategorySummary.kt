/*
 * Holds a category summary read by Gson, which maps the snake_case keys info_url and is_primary to
 * these properties.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class APICategorySummary(
    val id: String,
    val title: String,
    val description: String? = null,
    @SerializedName("info_url") val infoUrl: String? = null,
    @SerializedName("is_primary") val isPrimary: Boolean? = null,
)
