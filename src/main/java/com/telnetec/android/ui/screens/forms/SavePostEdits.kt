/*
 * Saves edits to an existing post in a fixed order: upload pending media, update the post, sync
 * media attachments, then apply group access changes. An exception in any step skips the steps
 * after it and stores an error. The screen closes only when every media item attached.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context

import androidx.navigation.NavController

import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

internal suspend fun savePostEdits(
    state: PostFormState,
    context: Context,
    postId: String,
    navController: NavController
) {
    state.isSubmitting = true
    // Clears any earlier error, so a retry that succeeds leaves no stale message.
    state.submissionError = null
    try {
        uploadPendingMedia(state.mediaItems, context, "post", state.title)
        ServiceLocator.postService.updatePost(postId, state.toRequest(), state.areaChange)
        // Media items that could not be attached to the post
        val failures = savePostMediaChanges(postId, state)
        // Runs even when some media failed to attach, because the failures only decide navigation
        // afterwards.
        saveGroupAccessDiff(
            desired = state.groupAccessGrants.toList(),
            original = state.originalGroupAccessGrants,
            grantAccess = { groupId, accessLevel -> grantEditedPostAccess(groupId, postId, accessLevel) },
            revokeAccess = { groupId -> revokeEditedPostAccess(groupId, postId) }
        )
        if (failures.isEmpty()) {
            navController.popBackStack()
        } else {
            state.submissionError = mediaAttachFailedMessage(context, failures)
        }
    } catch (e: Exception) {
        state.submissionError = e.errorMessage(context.getString(R.string.form_failed_save))
    } finally {
        state.isSubmitting = false
    }
}
