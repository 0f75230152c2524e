/*
 * Deletes an event through the event service and pops the back stack on success; on failure it
 * stays on the form and sets a delete error.
 */
package com.telnetec.android.ui.screens.forms

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.telnetec.android.R
import com.telnetec.android.ServiceLocator

internal suspend fun deleteEditedEvent(
    eventId: String,
    navController: NavController,
    state: EventFormState,
    context: Context,
    isDeleting: MutableState<Boolean>,
): Unit = run {
    isDeleting.value = true
    try {
        ServiceLocator.eventService.deleteEvent(eventId)
        navController.popBackStack()
    } catch (e: Exception) {
        state.submissionError = errorMessage(e, context.getString(R.string.form_failed_delete))
    } finally {
        // This runs in finally so the flag clears whether the delete succeeds or throws.
        isDeleting.value = false
    }
}
