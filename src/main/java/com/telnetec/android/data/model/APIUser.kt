package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * The signed-in account as the server sends it (`/auth/me`, login, register). Stored with Gson
 * by AuthService so the user can be shown before the first network answer.
 */
data class APIUser(
    val id: String,
    val username: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val email: String? = null,
    val role: UserRole? = null,
    val tagline: String? = null,
    @SerializedName("home_place") val homePlace: HomePlace? = null,
    /** True for a provisional account that has no email yet. */
    @SerializedName("needs_email") val needsEmail: Boolean = false,
    /** "none", "daily", "every_use" or "expired"; see parseCreatorReminderLevel. */
    @SerializedName("reminder_level") val reminderLevel: String? = null,
    @SerializedName("role_expires_at") val roleExpiresAt: String? = null,
    @SerializedName("creator_days_left") val creatorDaysLeft: Int? = null,
    @SerializedName("can_create_content") val canCreateContent: Boolean = false,
) {
    val isAdmin: Boolean get() = role == UserRole.ADMIN
}
