/*
 * Deletes a post through the shared post service and, on success, pops the back stack; on failure
 * it stores a localized error on the form state. The deleting flag is set around the call.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

@Suppress("SwallowedException")
internal suspend fun deleteEditedPost(
    postId: String,
    navController: NavController,
    state: PostFormState,
    context: Context,
    isDeleting: MutableState<Boolean>
) {
    isDeleting.value = true
    try {
        ServiceLocator.postService.deletePost(postId)
        navController.popBackStack()
    } catch (e: Exception) {
        state.submissionError = e.errorMessage(context.getString(R.string.form_failed_delete))
    } finally {
        // Runs on both success and failure, so the flag is always cleared.
        isDeleting.value = false
    }
}
