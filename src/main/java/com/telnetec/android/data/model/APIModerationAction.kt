/*
 * Holds one moderation action as Gson maps it from the API's JSON, binding snake_case keys to
 * camelCase fields; reason and expiresAt default to null when absent.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Timestamps stay raw strings with no parsing here, so callers must convert expiresAt and
 * createdAt themselves.
 */
data class APIModerationAction(
    val id: String,
    @SerializedName("report_id")
    val reportId: String,
    @SerializedName("action_type")
    val actionType: ModerationActionType,
    @SerializedName("target_user_id")
    val targetUserId: String,
    @SerializedName("moderator_id")
    val moderatorId: String,
    val reason: String? = null,
    @SerializedName("expires_at")
    val expiresAt: String? = null,
    @SerializedName("created_at")
    val createdAt: String
)
