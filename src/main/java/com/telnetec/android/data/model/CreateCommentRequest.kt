/*
 * Request body for a comment, with an optional parent comment id sent as parent_comment_id.
 */
package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

data class CreateCommentRequest(
    val content: String,
    @SerializedName("parent_comment_id") val parentCommentId: String? = null
)
