/*
 * Gson-mapped block entry: snake_case JSON keys map through SerializedName, and username, display
 * name and avatar may be absent.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class APIBlock(
    val id: String,
    @SerializedName("blocked_id") val blockedId: String,
    val username: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val avatar: String? = null,
    @SerializedName("created_at") val createdAt: String,
)
