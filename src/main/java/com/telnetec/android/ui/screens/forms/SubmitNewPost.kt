/*
 * Creates a post from form state by uploading pending media, creating the post, attaching the
 * media, applying group grants, then clearing the draft and leaving the screen. Form flags report
 * progress and any error.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey

internal suspend fun submitNewPost(
    state: PostFormState,
    context: Context,
    navController: NavController
) {
    // Marks the form busy and clears a stale error; the finally block always resets the busy flag.
    state.isSubmitting = true
    state.submissionError = null
    try {
        uploadPendingMedia(state.mediaItems, context, "post", state.title)
        val post = ServiceLocator.postService.createPost(
            request = state.toRequest(),
            area = state.areaChange
        )
        attachPostMedia(post.id, state.mediaItems)
        for (grant in state.groupAccessGrants) {
            // A failed group grant does not stop the submission
            try { ServiceLocator.groupService.grantPostAccess(grant.groupId, post.id, grant.accessLevel) } catch (ignored: Exception) {}
        }
        // Runs only after the post exists, so a failure before this point keeps the draft.
        ServiceLocator.draftStorage.deleteDraft(DraftKey.NEW_POST)
        navController.popBackStack()
    } catch (e: Exception) {
        state.submissionError = errorMessage(e, context.getString(R.string.form_failed_create_post))
    } finally {
        state.isSubmitting = false
    }
}
