/*
 * Gson model of one group-chat message; the two flags below read only the optional timestamps, so
 * edit and delete state depend on whether those fields were sent.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** A message of a group chat; [author] is the sender's user id. */
data class APIGroupMessage(
    val id: String,
    val author: String,
    val content: String,
    @SerializedName("created_at") val createdAt: String,
    val username: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val avatar: String? = null,
    @SerializedName("honey_drops") val honeyDrops: Int? = null,
    @SerializedName("edited_at") val editedAt: String? = null,
    @SerializedName("deleted_at") val deletedAt: String? = null,
) {
    /**
     * True once deletedAt is present, whatever content still holds.
     */
    val isDeleted: Boolean get() = deletedAt != null
    val isEdited: Boolean get() = editedAt != null
}
