package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Result of redeeming an invite. */
data class RedeemedInvite(
    @SerializedName("user_id")    val userId: String? = null,
    val provisional:   Boolean? = null,
    val role:          UserRole? = null,
    @SerializedName("role_expires_at") val roleExpiresAt: String? = null,
    @SerializedName("creator_days_left") val creatorDaysLeft: Int? = null,
    val lapsed:        Boolean? = null,
)
