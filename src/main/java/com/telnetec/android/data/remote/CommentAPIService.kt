/*
 * Sends comment requests for one post through the shared ApiClient, with every path rooted at
 * /posts/{postId}/comments. Listing decodes the whole cursor-paginated response so callers can
 * page, create and update decode one APIComment, and delete returns nothing. The class keeps no
 * state of its own.
 */
package com.telnetec.android.data.remote

import com.telnetec.android.data.model.APIComment
import com.telnetec.android.data.model.CreateCommentRequest
import com.telnetec.android.data.model.CursorListResponse
import com.telnetec.android.data.model.UpdateCommentRequest
import com.google.gson.reflect.TypeToken

/**
 * CRUD for post comments.
 * GET    /posts/{postId}/comments?limit={limit}&before={cursor}  — cursor-paginated
 * POST   /posts/{postId}/comments
 * PUT    /posts/{postId}/comments/{id}
 * DELETE /posts/{postId}/comments/{id}
 */
class CommentAPIService(private val api: ApiClient) {

    suspend fun fetchComments(
        postId: String,
        before: String? = null,
        limit: Int = 100,
    ): CursorListResponse<APIComment> {
        // Both query pairs go to buildEndpoint, including before while it is null for a first
        // page; a later page passes a cursor from an earlier response.
        val endpoint = buildEndpoint(
            "/posts/$postId/comments",
            listOf("limit" to limit.toString(), "before" to before)
        )
        // The anonymous TypeToken subclass keeps the generic argument APIComment at runtime, which
        // Gson needs because the element type would otherwise be erased.
        return api.raw(
            "GET", endpoint, null,
            object : TypeToken<CursorListResponse<APIComment>>() {}.type
        )
    }

    suspend fun createComment(
        postId: String,
        content: String,
        parentCommentId: String? = null,
    ): APIComment = api.single(
        "POST", "/posts/$postId/comments",
        CreateCommentRequest(content, parentCommentId),
        object : TypeToken<APIComment>() {}.type
    )

    /**
     * The path names both the post and the comment, so both ids must match for the update to reach
     * the comment.
     */
    suspend fun updateComment(postId: String, commentId: String, content: String): APIComment =
        api.single(
            "PUT", "/posts/$postId/comments/$commentId",
            UpdateCommentRequest(content),
            object : TypeToken<APIComment>() {}.type
        )

    suspend fun deleteComment(postId: String, commentId: String) {
        api.delete("/posts/$postId/comments/$commentId")
    }
}
