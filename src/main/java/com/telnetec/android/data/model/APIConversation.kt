/*
 * Holds one conversation deserialized by Gson, binding snake_case JSON keys to fields through
 * SerializedName, and derives an unread flag and the other user's id from its optional fields.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class APIConversation(
    val id: String,
    val owner: String,
    val peer: String,
    @SerializedName("last_message_at")
    val lastMessageAt: String? = null,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("other_user_id")
    val otherUserId: String? = null,
    @SerializedName("other_username")
    val otherUsername: String? = null,
    @SerializedName("other_display_name")
    val otherDisplayName: String? = null,
    @SerializedName("other_avatar")
    val otherAvatar: String? = null,
    @SerializedName("last_message_content")
    val lastMessageContent: String? = null,
    @SerializedName("last_message_sender")
    val lastMessageSender: String? = null,
    @SerializedName("last_message_deleted_at")
    val lastMessageDeletedAt: String? = null,
    @SerializedName("unread_count")
    val unreadCount: Int? = null
) {
    /**
     * A missing unread count is treated as zero, so null gives false, 0 gives false and 3 gives
     * true.
     */
    val hasUnread: Boolean get() = (unreadCount ?: 0) > 0
    /**
     * Uses other_user_id when present and falls back to peer only when it is null.
     */
    val peerUserId: String get() = otherUserId ?: peer
}
