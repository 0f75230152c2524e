/*
 * Posts a new comment or reply; on success it clears the draft and reply target and calls
 * loadComments, otherwise it shows a toast. isSending is set around the whole call.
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

internal suspend fun sendComment(
    postId: String,
    content: String,
    context: Context,
    isSending: MutableState<Boolean>,
    replyingTo: MutableState<APIComment?>,
    newCommentText: MutableState<String>,
    comments: MutableState<List<APIComment>>,
    hasMore: MutableState<Boolean>,
) {
    isSending.value = true
    try {
        // When replyingTo holds a comment, its id is sent as the parent id; otherwise the parent
        // id is null.
        ServiceLocator.commentService.createComment(
            postId = postId,
            content = content,
            parentCommentId = replyingTo.value?.id,
        )
        // These are cleared only after createComment returns, so a failed send keeps the user's
        // text and reply target.
        newCommentText.value = ""
        replyingTo.value = null
        loadComments(postId, comments, hasMore)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Toast.makeText(
            context,
            e.userFacingMessage(context.getString(R.string.detail_failed_send_comment)),
            Toast.LENGTH_SHORT,
        ).show()
    }
    // Reached after success and after any non-cancellation failure.
    isSending.value = false
}
