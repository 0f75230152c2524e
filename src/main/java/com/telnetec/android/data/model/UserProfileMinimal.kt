/*
 * A smaller profile shape with the same JSON key mapping as UserProfile, but without the invite
 * flag and timestamps.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Minimal user profile.
 * 
 * Contains basic profile information.
 */
data class UserProfileMinimal(
    @SerializedName("user_id") val userId: String,
    val username: String,
    @SerializedName("display_name") val displayName: String? = null,
    val title: String? = null,
    val tagline: String? = null,
    val avatar: String? = null,
    @SerializedName("honey_drops") val honeyDrops: Int? = null
) {
    val id: String get() = userId
    /**
     * Uses username only when displayName is null.
     */
    val displayNameOrUsername: String get() = displayName ?: username
}
