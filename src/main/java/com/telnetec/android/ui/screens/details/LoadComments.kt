package com.telnetec.android.ui.screens.details

import androidx.compose.runtime.MutableState
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIComment

/**
 * Loads the newest page of a post's comments, replacing the list; [loadMoreComments] then adds
 * older pages in front. A failed load leaves the list and [hasMore] as they are, so a reload after
 * sending or deleting never turns that action into a failure.
 */
internal suspend fun loadComments(
    postId: String,
    comments: MutableState<List<APIComment>>,
    hasMore: MutableState<Boolean>,
) {
    try {
        // Same page size as loadMoreComments.
        val response = ServiceLocator.commentService.fetchComments(postId = postId, limit = 30)
        comments.value = response.data.orEmpty()
        // A missing hasMore counts as no further pages.
        hasMore.value = response.hasMore ?: false
    } catch (e: Exception) {
        // The current list stays.
    }
}
