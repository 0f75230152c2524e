/*
 * Deletes one comment of a post through the comment service, then calls loadComments with the same
 * list and hasMore state; any failure other than cancellation shows a short toast.
 */
package com.telnetec.android.ui.screens.details

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIComment
import com.telnetec.android.data.remote.userFacingMessage
import kotlinx.coroutines.CancellationException

internal suspend fun deleteComment(
    postId: String,
    comment: APIComment,
    context: Context,
    comments: MutableState<List<APIComment>>,
    hasMore: MutableState<Boolean>,
) {
    try {
        ServiceLocator.commentService.deleteComment(postId, comment.id)
        loadComments(postId, comments, hasMore)
    } catch (e: Exception) {
        // Cancellation is rethrown so the calling coroutine still stops; only other errors reach
        // the toast.
        if (e is CancellationException) throw e
        Toast.makeText(
            context,
            e.userFacingMessage(context.getString(R.string.detail_delete_failed)),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
