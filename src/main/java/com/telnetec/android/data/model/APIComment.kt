package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * API Comment model matching the backend API response format
 */
data class APIComment(
    val id: String,
    @SerializedName("post_id")
    val postId: String,
    val author: String,
    val username: String,
    @SerializedName("display_name")
    val displayName: String? = null,
    val avatar: String? = null,
    @SerializedName("honey_drops")
    val honeyDrops: Int? = null,
    @SerializedName("parent_comment_id")
    val parentCommentId: String? = null, // null = top-level, set = reply
    val content: String,
    @SerializedName("edited_at")
    val editedAt: String? = null, // null if not edited
    @SerializedName("deleted_at")
    val deletedAt: String? = null, // null if not deleted
    @SerializedName("created_at")
    val createdAt: String
) {
    /**
     * Any non-null deleted_at counts, and content is still non-null, so check this before showing
     * content.
     */
    val isDeleted: Boolean
        get() = deletedAt != null

    /**
     * Edited state comes only from edited_at being present.
     */
    val isEdited: Boolean
        get() = editedAt != null

    /**
     * Any parent id counts, whether or not that parent comment is loaded.
     */
    val isReply: Boolean
        get() = parentCommentId != null

    // Convenience property for display
    val displayNameOrUsername: String
        get() = displayName ?: username
}
