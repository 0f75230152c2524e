/*
 * Turns a filled event form into a new event: it uploads pending media, creates the event,
 * attaches the media, applies group grants, clears the draft and leaves the screen, reporting
 * progress and errors through the form state.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey

/** Submit new event. */
suspend fun submitNewEvent(
    state: EventFormState,
    context: Context,
    navController: NavController,
) {
    state.isSubmitting = true
    state.submissionError = null
    try {
        uploadPendingMedia(state.mediaItems, context, "event", state.title)

        val event =
            ServiceLocator.eventService.createEvent(
                request = state.toRequest(),
                area = state.areaChange,
            )

        // Attaching needs the id returned by createEvent, so it must follow creation.
        attachEventMedia(event.id, state.mediaItems)

        // Each grant's exception is caught separately, so one failed grant neither blocks the
        // others nor fails the submission.
        for (grant in state.groupAccessGrants) {
            try {
                ServiceLocator.groupService.grantEventAccess(
                    groupId = grant.groupId,
                    eventId = event.id,
                    accessLevel = grant.accessLevel,
                )
            } catch (e: Exception) {
                // A failed grant does not stop the remaining grants
            }
        }

        // This runs only after every earlier step succeeded; any thrown exception skips it and
        // leaves the draft stored.
        ServiceLocator.draftStorage.deleteDraft(DraftKey.NEW_EVENT)

        navController.popBackStack()
    } catch (e: Exception) {
        state.submissionError = e.errorMessage(context.getString(R.string.form_failed_create_event))
    } finally {
        state.isSubmitting = false
    }
}
