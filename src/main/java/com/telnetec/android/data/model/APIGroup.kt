/*
 * Models a group decoded by Gson from JSON, with snake_case keys mapped through SerializedName and
 * most fields nullable. Computed properties turn those raw nullable fields into plain values, such
 * as an empty tag list or a false favorite flag, so callers need no null checks. Role checks build
 * on one another from the membership role string. canSendMessages combines the chat flag with a
 * fixed ranking of MemberStatus values.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class APIGroup(
    val id: String,
    val creator: String? = null,
    val title: String,
    val description: String? = null,
    val visibility: Visibility = Visibility.PUBLIC,
    @SerializedName("requires_approval") val requiresApproval: Boolean? = null,
    val tags: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    val categories: List<APICategorySummary>? = null,
    val media: List<EntityMedia>? = null,
    val status: MemberStatus? = null,
    @SerializedName("joined_at") val joinedAt: String? = null,
    @SerializedName("membership_id") val membershipId: String? = null,
    @SerializedName("invited_at") val invitedAt: String? = null,
    @SerializedName("requested_at") val requestedAt: String? = null,
    @SerializedName("membership_role") val membershipRole: String? = null,
    @SerializedName("is_favorite") val isFavorite: Boolean? = null,
    val kind: String? = null,
    val slug: String? = null,
    val color: String? = null,
    @SerializedName("parent_group_id") val parentGroupId: String? = null,
    @SerializedName("sort_order") val sortOrder: Int? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("location_optional") val locationOptional: Boolean? = null,
    @SerializedName("chat_enabled") val chatEnabled: Boolean? = null,
    @SerializedName("min_chat_status") val minChatStatus: MemberStatus? = null,
) {
    /**
     * Splits on commas, trims, and drops blanks, so "a, ,b " yields ["a", "b"] and null tags yield
     * an empty list.
     */
    val tagsArray: List<String>
        get() = tags?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    val isMetaGroup: Boolean
        get() = kind == "meta"

    /**
     * Only an explicit true opts out; null counts as using the radius.
     */
    val usesRadius: Boolean
        get() = locationOptional != true

    val effectiveSortOrder: Int
        get() = sortOrder ?: 0

    val hasMedia: Boolean
        get() = !media.isNullOrEmpty()

    val primaryImage: EntityMedia?
        get() = media?.primaryImage

    val images: List<EntityMedia>
        get() = media?.images ?: emptyList()

    val isOwner: Boolean
        get() = membershipRole == "owner"

    /**
     * Roles nest: owner implies admin role, which can moderate, which counts as a member; only
     * "active" grants membership without these rights.
     */
    val isAdminRole: Boolean
        get() = membershipRole == "owner" || membershipRole == "admin"

    val canModerate: Boolean
        get() = isAdminRole || membershipRole == "moderator"

    val isMember: Boolean
        get() = canModerate || membershipRole == "active"

    val hasMembership: Boolean
        get() = membershipRole != null

    val favorited: Boolean
        get() = isFavorite ?: false

    val isChatEnabled: Boolean
        get() = chatEnabled ?: false

    fun canSendMessages(withStatus: MemberStatus): Boolean {
        // Moderators and admins may always post; others need chat enabled and a high enough status
        if (withStatus == MemberStatus.MODERATOR || withStatus == MemberStatus.ADMIN) return true
        if (!isChatEnabled) return false
        // With no minimum set, ACTIVE is required.
        val minStatus = minChatStatus ?: MemberStatus.ACTIVE
        // A status missing from this ranking gets index -1 and fails below; e.g. minimum ACTIVE
        // (1) against INVITED (0) gives false.
        val order = listOf(MemberStatus.INVITED, MemberStatus.ACTIVE, MemberStatus.MODERATOR, MemberStatus.ADMIN)
        val minIndex = order.indexOf(minStatus)
        val userIndex = order.indexOf(withStatus)
        return minIndex >= 0 && userIndex >= 0 && userIndex >= minIndex
    }
}
