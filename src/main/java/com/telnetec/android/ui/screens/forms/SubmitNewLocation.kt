/*
 * Creates a location from the form state by uploading pending media, creating the location,
 * attaching the media to its id and applying the group grants, then clears the draft and leaves
 * the screen.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.DraftKey

internal suspend fun submitNewLocation(state: LocationFormState, context: Context, navController: NavController) {
    state.isSubmitting = true
    state.submissionError = null
    try {
        // Media is uploaded before the location exists, and is attached once the new location's id
        // is known.
        uploadPendingMedia(state.mediaItems, context, "location", state.name)
        val location = ServiceLocator.locationService.createLocation(state.toRequest(), state.areaRadiusChange)
        attachLocationMedia(location.id, state.mediaItems)
        state.groupAccessGrants.forEach { grant ->
            // A failed grant is skipped; the remaining grants are still applied
            try { ServiceLocator.groupService.grantLocationAccess(grant.groupId, location.id, grant.accessLevel) }
            catch (_: Exception) { }
        }
        // The draft is deleted only after creation has succeeded, so a failed submit keeps it.
        ServiceLocator.draftStorage.deleteDraft(DraftKey.NEW_LOCATION)
        navController.popBackStack()
    } catch (e: Exception) {
        state.submissionError = e.errorMessage(context.getString(R.string.form_failed_create_location))
    } finally {
        state.isSubmitting = false
    }
}
