/*
 * Describes one favorite record tying a user id to a target; Gson fills the snake_case fields, and
 * any of the five target ids absent from the JSON stays null.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class APIFavorite(
    @SerializedName("user_id") val userId: String,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("event_id") val eventId: String? = null,
    @SerializedName("group_id") val groupId: String? = null,
    @SerializedName("location_id") val locationId: String? = null,
    @SerializedName("post_id") val postId: String? = null,
    @SerializedName("product_id") val productId: String? = null,
)
