package com.telnetec.android.data.model

import com.google.gson.annotations.SerializedName

/** Body of `POST /groups/{id}/messages`. */
data class SendGroupMessageRequest(val content: String)

/** Body of `PATCH /groups/{id}/messages/{messageId}`. */
data class EditGroupMessageRequest(val content: String)

/** Body of `PUT /conversations/{id}/messages/{messageId}`. */
data class EditDirectMessageRequest(val content: String)

/** Body of `PUT /posts/{postId}/comments/{commentId}`. */
data class UpdateCommentRequest(val content: String)

/** Body of `POST /users/blocks`. */
data class BlockUserRequest(@SerializedName("user_id") val userId: String)
