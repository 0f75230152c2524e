/*
 * Holds one direct message as Gson reads it, mapping snake_case JSON keys to camelCase fields.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class APIDirectMessage(
    val id: String,
    val sender: String,
    val content: String,
    @SerializedName("edited_at") val editedAt: String? = null,
    @SerializedName("deleted_at") val deletedAt: String? = null,
    @SerializedName("read_at") val readAt: String? = null,
    @SerializedName("created_at") val createdAt: String,
    val username: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val avatar: String? = null,
    @SerializedName("product_ref") val productRef: DirectMessageProductRef? = null,
) {
    /**
     * Each flag tests only whether its timestamp arrived non-null; the timestamp's value is never
     * parsed or compared.
     */
    val isDeleted: Boolean get() = deletedAt != null
    val isEdited: Boolean get() = editedAt != null
    val isRead: Boolean get() = readAt != null
}
