/*
 * Deletes a post on the server, then leaves the detail screen; a failure keeps the screen open and
 * shows a toast instead.
 */
package com.telnetec.android.ui.screens.details

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavController

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.APIPost
import com.telnetec.android.data.remote.userFacingMessage
import kotlinx.coroutines.CancellationException

suspend fun deletePostAction(
    post: APIPost,
    navController: NavController,
    context: Context,
) {
    try {
        ServiceLocator.postService.deletePost(post.id)
        // Only reached when deletePost returned without throwing, so the back stack is popped just
        // after a real delete.
        navController.popBackStack()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        Toast.makeText(context, userFacingMessage(e, context.getString(R.string.detail_delete_failed)), Toast.LENGTH_SHORT).show()
    }
}
