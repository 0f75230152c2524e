/*
 * Generic cursor page where success defaults to false, and data, count and hasMore stay null
 * unless the response sets them.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class CursorListResponse<T>(
    val success: Boolean = false,
    val data: List<T>? = null,
    val count: Int? = null,
    @SerializedName("has_more") val hasMore: Boolean? = null
)
