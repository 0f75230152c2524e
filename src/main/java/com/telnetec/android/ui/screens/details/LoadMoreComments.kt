package com.telnetec.android.ui.screens.details

import androidx.compose.runtime.MutableState
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIComment

internal suspend fun loadMoreComments(
    postId: String,
    isLoadingMore: MutableState<Boolean>,
    comments: MutableState<List<APIComment>>,
    hasMore: MutableState<Boolean>,
) {
    isLoadingMore.value = true
    try {
        // The id of the first loaded comment is the cursor, so the page holds comments older than
        // the list. With an empty list the cursor is null.
        val response = ServiceLocator.commentService.fetchComments(
            postId = postId,
            before = comments.value.firstOrNull()?.id,
            limit = 30,
        )
        // Older comments are placed in front of the ones already loaded
        val older = response.data.orEmpty()
        comments.value = (older + comments.value)
        // A missing hasMore counts as no further pages.
        hasMore.value = response.hasMore ?: false
    } catch (e: Throwable) {
        // A failed page load leaves the current list as it is
    }
    // Also reached after a failed load, so the loading flag is always cleared.
    isLoadingMore.value = false
}
