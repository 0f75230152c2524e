package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Group member record. Wire properties are snake_case (`user_id`,
 * `display_name`, …). Only [userId] and [status] are required; everything
 * else is nullable. [id] may be absent, so callers fall back to [userId]
 * (see [identifiableId]).
 */
data class GroupMembership(
    val id: String? = null,
    @SerializedName("user_id") val userId: String,
    val status: MemberStatus,
    @SerializedName("joined_at") val joinedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val username: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val title: String? = null,
    val tagline: String? = null,
    val avatar: String? = null,
    // The member's Honey Drop balance.
    @SerializedName("honey_drops") val honeyDrops: Int? = null,
) {
    /**
     * Only null falls through to userId; an empty id is returned as is.
     */
    val identifiableId: String get() = id ?: userId
    /**
     * Never null, since userId ends the chain. An empty displayName still wins, because only null
     * falls through.
     */
    val memberDisplayName: String get() = displayName ?: username ?: userId

    /** True for moderators and admins. */
    val canModerate: Boolean
        get() = status == MemberStatus.MODERATOR || status == MemberStatus.ADMIN
}
