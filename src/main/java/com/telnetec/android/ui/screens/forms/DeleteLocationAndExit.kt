/*
 * Runs a location delete from a coroutine, setting a caller-owned busy flag for its duration and
 * writing any failure to the form state instead of leaving the screen.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

/** Deletes the location, then pops this form. */
suspend fun deleteLocationAndExit(locationId: String, navController: NavController, state: LocationFormState, context: Context, isDeleting: MutableState<Boolean>) {
    isDeleting.value = true
    try {
        ServiceLocator.locationService.deleteLocation(locationId)
        navController.popBackStack()
    } catch (e: Exception) {
        state.submissionError = e.errorMessage(context.getString(R.string.form_failed_delete))
    } finally {
        // Reset in finally so the busy flag clears whether the delete succeeds or throws.
        isDeleting.value = false
    }
}
