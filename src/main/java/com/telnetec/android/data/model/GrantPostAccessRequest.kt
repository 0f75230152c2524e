/*
 * Pairs a post id with an access level string, serialized by Gson under snake_case keys.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class GrantPostAccessRequest(
    @SerializedName("post_id") val postId: String,
    @SerializedName("access_level") val accessLevel: String
)
