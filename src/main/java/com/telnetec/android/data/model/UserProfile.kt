/*
 * Holds a user profile read by Gson, with SerializedName mapping snake_case JSON keys to camelCase
 * properties. Only userId and username are required; every other field is nullable and defaults to
 * null.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class UserProfile(
    @SerializedName("user_id") val userId: String,
    val username: String,
    @SerializedName("display_name") val displayName: String? = null,
    val title: String? = null,
    val tagline: String? = null,
    val avatar: String? = null,
    @SerializedName("honey_drops") val honeyDrops: Int? = null,
    @SerializedName("can_create_invites") val canCreateInvites: Boolean? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null
) {
    // Computed properties for convenience
    val id: String get() = userId
    /**
     * Uses username only when displayName is null.
     */
    val displayNameOrUsername: String get() = displayName ?: username
}
