/*
 * Request body for a moderation action; reason and expires_at are optional and default to null,
 * with the expiry passed as a plain string.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class TakeModerationActionRequest(
    @SerializedName("action_type") val actionType: ModerationActionType,
    val reason: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null
)
