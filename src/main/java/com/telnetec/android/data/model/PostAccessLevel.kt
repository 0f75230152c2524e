/*
 * Post access levels, each with its JSON string, a label and a sentence saying what members may do
 * at that level.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

enum class PostAccessLevel(val rawValue: String) {
    @SerializedName("view") VIEW("view"),
    @SerializedName("comment") COMMENT("comment"),
    @SerializedName("manage") MANAGE("manage");

    /**
     * Same string as rawValue, e.g. "comment" for COMMENT.
     */
    val id: String
        get() = rawValue

    val displayName: String
        get() = when (this) {
            VIEW -> "View"
            COMMENT -> "Comment"
            MANAGE -> "Manage"
        }

    val description: String
        get() = when (this) {
            VIEW -> "Members can view this post"
            COMMENT -> "Members can comment on this post"
            MANAGE -> "Members can edit this post"
        }

    /**
     * True only for MANAGE, the level whose description lets members edit the post.
     */
    val isManageLevel: Boolean
        get() = this == MANAGE
}
