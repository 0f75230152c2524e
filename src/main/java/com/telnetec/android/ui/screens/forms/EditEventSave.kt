/*
 * Saves an edited event in a fixed order: it uploads pending media, updates the event, applies
 * media changes, and then syncs group access grants against the originals. It leaves the screen
 * only when no attachment failed. Otherwise, or on any exception, it records an error on the form
 * state.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

internal suspend fun saveEditedEvent(
    state: EventFormState,
    context: Context,
    eventId: String,
    navController: NavController,
): Unit = run {
    state.isSubmitting = true
    // This is cleared first so an error from an earlier attempt does not linger.
    state.submissionError = null
    try {
        // Upload any new media before saving the event.
        uploadPendingMedia(state.mediaItems, context, "event", state.title)
        ServiceLocator.eventService.updateEvent(eventId, state.toRequest(), state.areaChange)
        val failedAttachments = saveEventMediaChanges(eventId, state)
        // The current grants are copied with toList before being compared with the original
        // grants.
        saveGroupAccessDiff(
            state.groupAccessGrants.toList(),
            state.originalGroupAccessGrants,
            { groupId, accessLevel -> shareEventWithGroup(eventId, groupId, accessLevel) },
            { groupId -> revokeEventFromGroup(eventId, groupId) },
        )
        if (failedAttachments.isEmpty()) {
            navController.popBackStack()
        } else {
            state.submissionError = mediaAttachFailedMessage(context, failedAttachments)
        }
    } catch (e: Exception) {
        state.submissionError = errorMessage(e, context.getString(R.string.form_failed_save))
    } finally {
        state.isSubmitting = false
    }
}
