/*
 * Holds one access grant as Gson reads it from snake_case JSON keys. Every field except id and
 * accessLevel is optional and defaults to null.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * entityId checks locationId, then eventId, then postId. A grant that carries only groupId
 * therefore has a null entityId.
 */
data class EntityAccessGrant(
    val id: String,
    @SerializedName("access_level") val accessLevel: String,
    @SerializedName("granted_by") val grantedBy: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    // Entity-specific fields
    @SerializedName("location_id") val locationId: String? = null,
    @SerializedName("event_id") val eventId: String? = null,
    @SerializedName("post_id") val postId: String? = null,
    @SerializedName("group_id") val groupId: String? = null,
    // Common display fields
    val name: String? = null,
    val title: String? = null,
    val description: String? = null,
    val visibility: String? = null,
) {
    /** The first of location, event or post ID that is set */
    val entityId: String?
        get() = locationId ?: eventId ?: postId
}
