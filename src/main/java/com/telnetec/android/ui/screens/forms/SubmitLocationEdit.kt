/*
 * Saves an edited location in a fixed order: pending media uploads, then the location update,
 * media link changes and group access diff, with busy and error flags kept on the shared form
 * state.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

/** Uploads pending media, saves the location, its media changes and group access, then leaves the form. */
suspend fun submitLocationEdit(state: LocationFormState, context: Context, locationId: String, navController: NavController) {
    state.isSubmitting = true
    state.submissionError = null
    try {
        uploadPendingMedia(state.mediaItems, context, subjectType = "location", subjectName = state.name)
        ServiceLocator.locationService.updateLocation(locationId, state.toRequest(), state.areaRadiusChange)
        val mediaWriteErrors = saveLocationMediaChanges(locationId, state)
        saveGroupAccessDiff(state.groupAccessGrants.toList(), state.originalGroupAccessGrants, groupAccessAdd(locationId), groupAccessRemove(locationId))
        // Media write failures are collected instead of thrown; they keep the user on the form
        // with a combined message, while the location and group access changes already stand.
        if (mediaWriteErrors.isEmpty()) navController.popBackStack()
        else state.submissionError = mediaAttachFailedMessage(context, mediaWriteErrors)
    } catch (e: Exception) {
        state.submissionError = e.errorMessage(context.getString(R.string.form_failed_save))
    } finally {
        state.isSubmitting = false
    }
}
